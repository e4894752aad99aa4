/*
 * Holds one menu item with its sold-out flag, the shared modMenu state and the cart list.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.JsonObject

// 菜单网格格：点击 —— 估清 toast / 有必填选项开 ModMenu / 直接加进长辈购物车
internal class ElderlyPosScreenCardClick(
  private val soldOut: Boolean,
  private val m: JsonObject,
  private val modMenu: MutableState<JsonObject?>,
  private val cart: SnapshotStateList<CartLine>
) : () -> Unit {
  override fun invoke() {
    // Sold-out is checked first, so such an item only shows the warning and never opens the
    // options menu or reaches the cart; an item with no required options is added with empty
    // selections.
    if (soldOut) ToastBus.show("「${elderlyMenuName(m)}」今日已估清", "warn")
    else if (hasRequiredOpts(m)) modMenu.value = m
    else addToCart(cart, m, emptyMap(), emptyMap())
  }
}
