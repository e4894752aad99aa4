/*
 * Wraps a per-item span function so the grid can ask for spans by index.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.google.gson.JsonObject

class PosScreenTableMatrixSpan(
    private val span: (LazyGridItemSpanScope, JsonObject) -> GridItemSpan,
    private val items: List<JsonObject>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
