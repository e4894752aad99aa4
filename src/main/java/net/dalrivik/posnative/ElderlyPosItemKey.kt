/*
 * Index-based key lookup that passes the item at each index to key.
 */
package net.dalrivik.posnative

private class ElderlyPosItemKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
