package net.dalrivik.posnative

/**
 * Gives every item a null key, so none gets an explicit key.
 */
object ProductItemKeyDefault : (Any?) -> Any? {
            override fun invoke(item: Any?): Any? = null
        }
