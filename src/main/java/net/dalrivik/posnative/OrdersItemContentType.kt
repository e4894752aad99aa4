/*
 * Gives a list index a content type by applying contentType to that item.
 */
package net.dalrivik.posnative

/** type provider，依索引區分卡片類型以重用底座 */
class OrdersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
