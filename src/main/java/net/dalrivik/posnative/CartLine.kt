/*
 * Holds one cart line: a menu object, its quantity, and the chosen attribute and combo options
 * keyed by Long id.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.google.gson.JsonObject

class CartLine(
    val menu: JsonObject,
    qty0: Int,
    val attrs: Map<Long, List<OptVal>>,
    val combos: Map<Long, List<OptVal>>
) {
    /**
     * Compose state backs qty, so changing it recomposes any UI that reads it.
     */
    var qty by mutableIntStateOf(qty0)
}
