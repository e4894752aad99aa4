/*
 * Click handler for one product card: it marks that item as selected, then fills the edit panel's
 * text states from it.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** The card's onClick lambda: select the item, then pre-fill the panel. */
class ProductCardClick(
    private val m: JsonObject,
    private val selected: MutableState<JsonObject?>,
    private val daily: MutableState<Map<Int, DailyRow>>,
    private val pSpecial: MutableState<String>,
    private val pStock: MutableState<String>,
    private val pDefaultStock: MutableState<String>,
    private val pThreshold: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Every card compares its menu_id with this value to decide whether it is highlighted.
        selected.value = m
        fillPanel(daily, pSpecial, pStock, pDefaultStock, pThreshold, m)
    }
}
