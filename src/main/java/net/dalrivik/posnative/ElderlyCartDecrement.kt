/*
 * Minus tap on a cart line, built and run at once by decreaseLine: qty 1 removes the line from the
 * cart, qty 3 becomes 2.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.snapshots.SnapshotStateList

private class ElderlyCartDecrement(
  private val line: CartLine,
  private val cart: SnapshotStateList<CartLine>
) : () -> Unit {
  override fun invoke() {
    // 数量 ≤ 1 时移除该行，否则减一
    if (line.qty <= 1) cart.remove(line) else line.qty--
  }
}

// 購物車行「−」
fun decreaseLine(line: CartLine, cart: SnapshotStateList<CartLine>) = ElderlyCartDecrement(line, cart)()
