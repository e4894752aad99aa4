/*
 * A key function that returns null for every item it is given.
 */
package net.dalrivik.posnative

object ElderlyNoItemKey :

    (Any) -> Nothing? {

    override fun invoke(

        item: Any

    ): Nothing? {

        return null

    }

}
