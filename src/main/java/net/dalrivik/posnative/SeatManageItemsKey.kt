package net.dalrivik.posnative

/** Maps an item index of the seat grid to the key of that item. */
class SeatManageItemsKey<T : Any>(
    private val key: (item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The keys must be unique across items, and the index must be within items.
     */
    override operator fun invoke(index: Int) = key.invoke(items[index])
}
