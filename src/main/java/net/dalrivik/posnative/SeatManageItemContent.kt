/*
 * Draws one seat card in a lazy grid, coloured and worded by the seat's state. The caller supplies
 * the seat list and two shared states: this code only reads busySeat, and it writes confirmClear
 * when the clean button is tapped. Cleanable outranks occupied when picking colours, and the clean
 * button appears only for seats that are both occupied and cleanable.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class SeatManageItemContent(
    private val items: List<SeatInfo>,
    private val busySeat: MutableState<String?>,
    private val confirmClear: MutableState<SeatInfo?>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, so the grid's item count has to match items.size or
        // this lookup throws.
        val info = items[index]
        // The order matters: a seat that is both cleanable and occupied gets amber, never red. The
        // first colour fills the card and the second draws its border.
        val colors = when {
            info.cleanable -> C.amber100 to C.amber500
            info.occupied -> C.red50 to C.red500
            else -> C.emerald50 to C.emerald500
        }
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(colors.first)
                .border(2.dp, colors.second, RoundedCornerShape(14.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    info.seat,
                    color = C.slate900,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.weight(1f))
                // This uses the same precedence as the card colours, so the dot always matches the
                // border.
                StatusDot(
                    when {
                        info.cleanable -> C.amber500
                        info.occupied -> C.red500
                        else -> C.emerald500
                    }
                )
            }
            Spacer(Modifier.height(4.dp))
            // cleanable is checked only inside the occupied branch, so a cleanable but unoccupied
            // seat gets an amber card with the vacant text and no button.
            if (!info.occupied) {
                Text(
                    "空桌 · 可接待",
                    color = C.emerald700,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                Text(
                    "${info.stateLabel} · ${info.people}人 · 已 ${info.mins} 分鐘",
                    color = C.slate600,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    info.otn,
                    color = C.slate500,
                    fontSize = 10.sp,
                    maxLines = 1,
                )
                if (info.cleanable) {
                    Spacer(Modifier.height(6.dp))
                    // The button counts as busy only when busySeat holds exactly this seat's
                    // string. For example, busySeat "A3" disables A3's button and leaves B1's
                    // enabled.
                    val isBusy = busySeat.value == info.seat
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (busySeat.value == info.seat) C.amber400 else C.amber500)
                            .clickable(enabled = !isBusy) {
                                // A tap stores the seat so a confirmation can follow. This card
                                // never sets busySeat itself.
                                confirmClear.value = info
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (busySeat.value == info.seat) "處理中..." else "標記清桌",
                            color = C.white,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }
    }
}
