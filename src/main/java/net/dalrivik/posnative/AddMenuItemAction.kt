/*
 * Handles choosing a menu item, checked in order: an is_supply of 0 only shows a warning toast,
 * items with required options go to modMenu, and others are added to the cart directly.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.JsonObject

internal class AddMenuItemAction(
    private val m: JsonObject,
    private val modMenu: MutableState<JsonObject?>,
    private val cart: SnapshotStateList<CartLine>,
) : () -> Unit {
    override fun invoke() {
        when {
            int(m, "is_supply") == 0 -> ToastBus.show("「" + str(m, "name") + "」今日已估清", "warn")
            hasRequiredOpts(m) -> modMenu.value = m
            else -> addToCart(cart, m, emptyMap(), emptyMap())
        }
    }
}
