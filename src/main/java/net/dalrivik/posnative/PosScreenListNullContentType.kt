package net.dalrivik.posnative

// Default content type for the category list: none.
object PosScreenListNullContentType : (Any?) -> Any? {
    /**
     * Every chip gets the same null content type.
     */
    override fun invoke(it: Any?): Any? =
        null
}
