package net.dalrivik.posnative

// Default item key for the category list: none.
object PosScreenListNullKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? =
        null
}
