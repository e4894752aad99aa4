/*
 * Adapts an item-based content-type function so the lazy grid can query it by index.
 */
package net.dalrivik.posnative

class PosScreenGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
