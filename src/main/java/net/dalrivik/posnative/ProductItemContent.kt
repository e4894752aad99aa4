/*
 * Renders one product grid cell by index, gathering its daily row, stock and sold-out flag for
 * MenuCard along with a remembered click handler.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject

class ProductItemContent(private val items: List<Any?>, private val daily: MutableState<Map<Int, DailyRow>>, private val selected: MutableState<JsonObject?>, private val pSpecial: MutableState<String>, private val pStock: MutableState<String>, private val pDefaultStock: MutableState<String>, private val pThreshold: MutableState<String>) {
                @Composable
                fun invoke(scope: LazyGridItemScope, i: Int) {
                    // Items must be JsonObjects, and any other element throws a ClassCastException
                    // here.
                    val m = items[i] as JsonObject
                    // The row is null when daily has no entry for this menu_id.
                    val row = daily.value[int(m, "menu_id")]
                    val stock = effStock(daily, m)
                    val soldOut = isSoldOut(daily, m)
                    // Selection matches by menu_id rather than object identity, so a refreshed
                    // copy of the item still shows as selected.
                    val sel = selected.value; val isSel = sel != null && int(sel, "menu_id") == int(m, "menu_id")
                    MenuCard(m = m, row = row, stock = stock, soldOut = soldOut, isSelected = isSel,
                        onClick = remember(m) { ProductCardClick(m, selected, daily, pSpecial, pStock, pDefaultStock, pThreshold) })
                }
            }
