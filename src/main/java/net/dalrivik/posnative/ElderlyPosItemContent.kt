/*
 * Renders one cart row in a lazy list. The class is itself a composable function taking the item
 * scope and an index, so it fits where item content is expected. It looks up the line by index,
 * then shows the item name, an optional spec line and the unit price for the current serviceType.
 * Minus and plus buttons change the quantity, and the row ends with the line total. Only the minus
 * action is given the shared cart list.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// ── 點餐：購物車每一行的 item builder
class ElderlyPosItemContent(
    private val items: List<CartLine>,
    private val cart: SnapshotStateList<CartLine>,
    private val serviceType: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val l = items[index]
        Row(
            Modifier.fillMaxWidth().clip(Rds.card).background(C.white)
                .border(2.dp, C.slate200, Rds.card).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(elderlyMenuName(l.menu), color = C.slate900, style = ETyp.h30)   // 品名
                val sub = elderlyPosSpecDesc(l)
                // The spec line is left out when the description comes back empty.
                if (sub.isNotEmpty()) Text(sub, color = C.slate500, style = ETyp.h20med)   // 規格
                // The unit price depends on serviceType, so changing that state changes both the
                // displayed prices.
                Text("每個 $" + money(elderlyPosUnitPrice(serviceType, l)), color = C.slate500, style = ETyp.h20med)
            }
            Spacer(Modifier.width(8.dp))
            EQtyBtn("−") { decreaseLine(l, cart) }
            // A fixed width keeps the buttons from shifting as the quantity gains digits.
            Text("" + l.qty, Modifier.width(60.dp), color = C.slate900, textAlign = TextAlign.Center, style = ETyp.h36)
            EQtyBtn("＋") { increaseLine(l) }
            Spacer(Modifier.width(12.dp))
            // The line total is the unit price times qty: a unit price of 50 with qty 3 passes 150
            // to money.
            Text("$" + money(elderlyPosUnitPrice(serviceType, l) * l.qty), Modifier.width(130.dp), color = C.red600, textAlign = TextAlign.End, style = ETyp.h30)
        }
    }
}
