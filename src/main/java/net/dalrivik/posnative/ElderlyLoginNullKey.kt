/*
 * A key function that ignores its argument and returns null for every item.
 */
package net.dalrivik.posnative

private object ElderlyLoginNullKey : (Any?) -> Nothing? {
  override fun invoke(o: Any?): Nothing? = null
}
