package net.dalrivik.posnative

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps an item index of the seat grid to the span of that item. */
class SeatManageItemsSpan(
    private val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid supplies the span scope as the receiver. Passing it through lets span use values
     * such as maxLineSpan.
     */
    override operator fun invoke(receiver: LazyGridItemSpanScope, index: Int) =
        span.invoke(receiver, items[index])
}
