/*
 * Adapts an item-based content-type function to the grid's index-based lambda.
 */
package net.dalrivik.posnative

class ProductItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
                override fun invoke(i: Int): Any? = contentType(items[i])
            }
