/*
 * Maps a grid index to its item's content type by looking it up in items.
 */
package net.dalrivik.posnative

import com.google.gson.JsonObject

class PosScreenTableMatrixContentType(
    private val contentType: (JsonObject) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
