/*
 * Turns an item-based key function into an index-based one by applying it to items[index].
 */
package net.dalrivik.posnative

class ElderlyGridItemKey(

    private val key:

        (Any) -> Any,

    private val items:

        List<Any>

) : (Int) -> Any {

    override fun invoke(
        index: Int
    ): Any {

        return key(
            items[index]

        )

    }

}
