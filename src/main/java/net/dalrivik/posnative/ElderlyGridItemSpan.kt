/*
 * Adapts an item-based span function to the index-based form a lazy grid calls. It looks up
 * items[index] and passes the span scope through unchanged.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ElderlyGridItemSpan(

    private val span:

        (
            LazyGridItemSpanScope,

            Any
        ) -> GridItemSpan,

    private val items:

        List<Any>

) : (
    LazyGridItemSpanScope,

    Int

) -> GridItemSpan {

    override fun invoke(

        scope:

            LazyGridItemSpanScope,

        index:

            Int

    ): GridItemSpan {

        // An index outside items throws before span is ever called.
        return span(

            scope,

            items[index]

        )

    }

}
