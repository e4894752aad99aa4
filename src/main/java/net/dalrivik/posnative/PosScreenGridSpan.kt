/*
 * Turns a span function that takes an item into one that takes an index, so a lazy grid can ask
 * for each cell's span by position.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PosScreenGridSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items makes List.get throw before span runs.
     */
    override fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        span(lazyGridItemSpanScope, items[index])
}
