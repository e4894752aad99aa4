/*
 * Renders one order row inside a lazy list. It takes the item at the given index as a JsonObject
 * and marks it selected when its out_trade_no equals that of the shared selected order. It then
 * draws OrderCard with a remembered click action, followed by an 8dp gap.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

/** 共用單張訂單卡片內容（卡片 + 底部間距） */
class OrderItemContent(
    private val items: List<Any?>,
    private val selectedDelegate: MutableState<JsonObject?>,
    private val processed: SnapshotStateList<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the entry is not a JsonObject or the index is out of range.
        val o = items[index] as JsonObject
        val sel = selectedOrder(selectedDelegate)
        val selNo = sel?.let { str(it, "out_trade_no") }
        // When nothing is selected, selNo is null, so a row counts as selected only if its own
        // lookup also yields null.
        val selected = selNo == str(o, "out_trade_no")
        // The action is rebuilt only when o changes, not on every recomposition.
        val click = remember(o) { OrderClickAction(o, processed, selectedDelegate) }
        OrderCard(o, selected, click)
        Spacer(Modifier.height(8.dp))
    }
}
