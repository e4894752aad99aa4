package net.dalrivik.posnative

/**
 * Adapts an item-based span lambda to the index-based form, forwarding the same scope with
 * items[i].
 */
class ProductItemSpan(private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan, private val items: List<Any?>) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
                override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, i: Int): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[i])
            }
