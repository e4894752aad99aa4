package net.dalrivik.posnative

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.google.gson.JsonObject

/**
 * Category chips are compared by id as text: the string id is used, or the numeric id as text when
 * the string is empty.
 */
class PosScreenListContent(
    private val items: List<JsonObject>,
    private val activeCat: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * The composable lambda is called with its Composer and changed flags passed through directly.
     * Not used: at run time the cast throws ClassCastException (a composable lambda reports arity 2),
     * so PosScreen passes [itemContent] to items() instead.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int, composer: Composer, changed: Int,
    ) = (itemContent as (LazyItemScope, Int, Composer, Int) -> Unit)(lazyItemScope, index, composer, changed)

    // One category chip; selecting it makes its id the active category.
    val itemContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val obj = items[index]
        val catId = str(obj, "menu_category_id")
            .ifEmpty { int(obj, "menu_category_id").toString() }
        val name = str(obj, "name")
        val active = activeCat.value == catId
        AppChip(
            label = name,
            selected = active,
            onClick = remember(catId) {
                // Keyed on catId, so the select handler is rebuilt only when the chip's id
                // changes.
                PosScreenCategorySelect(catId, activeCat)
            }
        )
    }
}
