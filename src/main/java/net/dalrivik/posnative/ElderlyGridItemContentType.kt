/*
 * Turns a grid index into a content type by passing items[index] to the given function.
 */
package net.dalrivik.posnative

class ElderlyGridItemContentType(

    private val contentType:

        (Any) -> Any?,

    private val items:

        List<Any>

) : (Int) -> Any? {

    override fun invoke(
        index: Int
    ): Any? {

        return contentType(
            items[index]

        )

    }

}
