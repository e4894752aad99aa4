package net.dalrivik.posnative

// Default item key for the product grid: none.
object PosScreenGridNullKey : (Any?) -> Any? {
    /**
     * A null key makes the grid fall back to position-based keys.
     */
    override fun invoke(it: Any?): Any? =
        null
}
