/*
 * Adapts a per-item key function to an index-based one over items.
 */
package net.dalrivik.posnative

import com.google.gson.JsonObject

class PosScreenTableMatrixKey(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
