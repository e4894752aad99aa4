/*
 * Plus tap on a cart line, run at once by increaseLine.
 */
package net.dalrivik.posnative

private class ElderlyCartIncrement(
  private val line: CartLine
) : () -> Unit {
  override fun invoke() {
    // 该行数量加一
    line.qty++
  }
}

// 購物車行「＋」
fun increaseLine(line: CartLine) = ElderlyCartIncrement(line)()
