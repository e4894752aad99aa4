/*
 * Adapts a per-item content-type function into a lookup by grid index.
 */
package net.dalrivik.posnative

class ElderlyPosScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
