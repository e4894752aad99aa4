/*
 * Maps a grid index to its item's key through the given function.
 */
package net.dalrivik.posnative

class ProductItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
            override fun invoke(i: Int): Any? = key(items[i])
        }
