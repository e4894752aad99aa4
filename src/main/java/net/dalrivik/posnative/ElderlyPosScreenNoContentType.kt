/*
 * Content-type function returning null for any item, so no item gets a distinct type.
 */
package net.dalrivik.posnative

object ElderlyPosScreenNoContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
