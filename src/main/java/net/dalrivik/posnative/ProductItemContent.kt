package net.dalrivik.posnative

import androidx.compose.runtime.remember

class ProductItemContent(private val items: List<Any?>, private val daily: androidx.compose.runtime.MutableState<Map<Int, DailyRow>>, private val selected: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>, private val pSpecial: androidx.compose.runtime.MutableState<String>, private val pStock: androidx.compose.runtime.MutableState<String>, private val pDefaultStock: androidx.compose.runtime.MutableState<String>, private val pThreshold: androidx.compose.runtime.MutableState<String>) {
                @androidx.compose.runtime.Composable
                fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, i: Int) {
                    // Every item must be a JsonObject; anything else throws ClassCastException.
                    val m = items[i] as com.google.gson.JsonObject
                    val row = daily.value[int(m, "menu_id")]
                    val stock = effStock(daily, m)
                    val soldOut = isSoldOut(daily, m)
                    // Matches by menu_id rather than identity, so a reloaded copy of the same menu
                    // still shows selected.
                    val sel = selected.value; val isSel = sel != null && int(sel, "menu_id") == int(m, "menu_id")
                    // remember(m) reuses one click handler while m is unchanged and builds a new
                    // one when the card shows another item.
                    MenuCard(m = m, row = row, stock = stock, soldOut = soldOut, isSelected = isSel,
                        onClick = remember(m) { ProductCardClick(m, selected, daily, pSpecial, pStock, pDefaultStock, pThreshold) })
                }
            }
