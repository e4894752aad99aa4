package net.dalrivik.posnative

/** The card's onClick lambda: select the item, then pre-fill the panel. */
class ProductCardClick(
    private val m: com.google.gson.JsonObject,
    private val selected: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>,
    private val daily: androidx.compose.runtime.MutableState<Map<Int, DailyRow>>,
    private val pSpecial: androidx.compose.runtime.MutableState<String>,
    private val pStock: androidx.compose.runtime.MutableState<String>,
    private val pDefaultStock: androidx.compose.runtime.MutableState<String>,
    private val pThreshold: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The selection is set first, then the panel fields are filled from m and the daily map,
        // so both reflect the clicked item.
        selected.value = m
        fillPanel(daily, pSpecial, pStock, pDefaultStock, pThreshold, m)
    }
}
