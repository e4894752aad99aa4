package net.dalrivik.posnative

/** Per-item lambda that always yields null. */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item supplies no per-item key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
