/*
 * Draws one table tile in a lazy grid from the JSON row at index, in one of three looks: dining,
 * current table or free. The look comes from the row's name, the occupied set, the row's
 * count_order_pay_later field and the selected name. Tapping a dining tile calls onOccupied with
 * the name, and tapping any other tile calls onPick with it.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

/** 單一桌格：就餐中(已佔位或有掛單，且非當前台)、當前台、空閒 */
class PosScreenTableMatrixItem(
    private val items: List<JsonObject>,
    private val occupied: Set<String>,
    private val selected: String,
    private val onOccupied: (String) -> Unit,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val tb = items[index]
        val nm = str(tb, "name")
        // Testing nm against selected keeps the current table from ever showing as dining. With
        // selected "A1" and "A1" in occupied, hasOpenBill is false and isSel true, so the tile
        // draws blue and a tap calls onPick.
        val hasOpenBill = (occupied.contains(nm) || int(tb, "count_order_pay_later") > 0) && nm != selected
        val isSel = nm == selected
        // The click lambda is remembered on the values it captures, so it is rebuilt only when one
        // of them changes.
        Column(Modifier.height(60.dp).clip(RoundedCornerShape(12.dp))
            .background(if (hasOpenBill) C.rose50 else if (isSel) C.blue600 else C.emerald50)
            .border(2.dp, if (hasOpenBill) C.rose300 else if (isSel) C.blue600 else C.emerald200, RoundedCornerShape(12.dp))
            .clickable(onClick = remember(hasOpenBill, onOccupied, nm, onPick) {
                { if (hasOpenBill) onOccupied(nm) else onPick(nm) }
            }),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(nm, color = if (isSel) C.white else if (hasOpenBill) C.rose700 else C.emerald800, fontSize = 13.sp, fontWeight = FontWeight.Black)
            // A free table whose number is 4 reads "空閒・4座"; dining tiles leave out the seat count.
            Text(if (hasOpenBill) "就餐中" else ((if (isSel) "當前台" else "空閒") + "・" + str(tb, "number", "-") + "座"),
                color = if (isSel) C.blue200 else if (hasOpenBill) C.rose600 else C.emerald700, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    }
}
