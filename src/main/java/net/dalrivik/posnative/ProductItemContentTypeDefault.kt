package net.dalrivik.posnative

/**
 * Gives every item a null content type, so all items share one.
 */
object ProductItemContentTypeDefault : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }
