package net.dalrivik.posnative

class PosScreenGridKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Returns key's result for the item at index; an index outside items throws.
     */
    override fun invoke(index: Int): Any? =
        key(items[index])
}
