/*
 * Adapts a per-item key function into a lookup by grid index.
 */
package net.dalrivik.posnative

class ElderlyPosScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
