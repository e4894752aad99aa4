package net.dalrivik.posnative

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.JsonObject

/**
 * Product cards for the grid; a tap handler gets the product, the cart and modMenu.
 */
class PosScreenGridContent(
    private val items: List<JsonObject>,
    private val cart: SnapshotStateList<CartLine>,
    private val modMenu: MutableState<JsonObject?>,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    /**
     * The composable lambda is called with its Composer and changed flags passed through directly.
     * Not used: at run time the cast throws ClassCastException (a composable lambda reports arity 2),
     * so PosScreen passes [itemContent] to items() instead.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        lazyGridItemScope: LazyGridItemScope,
        index: Int, composer: Composer, changed: Int,
    ) = (itemContent as (LazyGridItemScope, Int, Composer, Int) -> Unit)(lazyGridItemScope, index, composer, changed)

    // One product card; the tap handler is kept per product and cart.
    val itemContent: @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val obj = items[index]
        ProductCard(obj, remember(obj, cart) {
            // Rebuilt only when the product object or the cart list changes.
            PosScreenProductTap(obj, modMenu, cart)
        })
    }
}
