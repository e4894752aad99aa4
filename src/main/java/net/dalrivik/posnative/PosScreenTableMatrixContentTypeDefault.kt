package net.dalrivik.posnative

/** items 的預設 contentType：任何項目皆回傳 null */
object PosScreenTableMatrixContentTypeDefault : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
