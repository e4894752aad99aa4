package net.dalrivik.posnative

/** Maps an item index of the seat grid to the content type of that item. */
class SeatManageItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup fails.
     */
    override operator fun invoke(index: Int) = contentType.invoke(items[index])
}
