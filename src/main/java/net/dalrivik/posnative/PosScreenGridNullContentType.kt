package net.dalrivik.posnative

// Default content type for the product grid: none.
object PosScreenGridNullContentType : (Any?) -> Any? {
    /**
     * Every card gets the same null content type.
     */
    override fun invoke(it: Any?): Any? =
        null
}
