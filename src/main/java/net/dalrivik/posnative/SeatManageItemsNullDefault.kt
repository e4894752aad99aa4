package net.dalrivik.posnative

/** Default content type of the seat grid items: always null. */
object SeatManageItemsNullDefault : (Any?) -> Nothing? {
    /**
     * Every item gets the same null, so no two items differ by content type.
     */
    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }
}
