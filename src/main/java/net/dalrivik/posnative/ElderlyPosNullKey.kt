/*
 * A key function that ignores its argument and always returns null.
 */
package net.dalrivik.posnative

private object ElderlyPosNullKey : (Any?) -> Nothing? {
  override fun invoke(o: Any?): Nothing? = null
}
