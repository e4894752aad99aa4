/*
 * Renders one menu item as a tappable card in a lazy grid, looking the item up by index in items.
 * The item's is_supply field decides whether it is sold out, and that flag drives the card
 * colours, the dimming, the price colour and an extra badge. Taps go to a handler built from the
 * item, the cart list and modMenuDelegate. The price shown comes from menuPrice using
 * serviceTypeDelegate.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * Holds the shared item list, the cart and the state holders every card reads, so one instance can
 * draw any index of items.
 */
class ElderlyPosScreenGridItem(
    private val items: List<JsonObject>,
    private val cart: SnapshotStateList<CartLine>,
    private val modMenuDelegate: MutableState<JsonObject?>,
    private val serviceTypeDelegate: MutableState<String>
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
            // index must lie within items, or the list access throws.
            val m = items[index]
            // Item is sold out when is_supply is 0
            val oos = m.int("is_supply") == 0
            // Modifier order matters: clip comes before background so the fill follows Rds.card's
            // shape, and padding comes last so the clickable, bordered area covers the whole card
            // while the content is inset.
            Column(
                Modifier.fillMaxWidth().heightIn(min = 150.dp)
                    .clip(Rds.card)
                    .background(if (oos) C.slate100 else C.white)
                    .border(3.dp, if (oos) C.slate200 else C.slate300, Rds.card)
                    .alpha(if (oos) 0.6f else 1f)
                    .clickable(
                        onClick = remember(oos, m, cart) {
                            // The handler is rebuilt only when oos, m or cart change, so ordinary
                            // recompositions reuse the same click handler.
                            ElderlyPosScreenCardClick(oos, m, modMenuDelegate, cart)
                        }
                    )
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // maxLines = 2 stops long names from growing the card past two lines of text.
                Text(
                    elderlyMenuName(m),
                    style = ETyp.h36,
                    color = C.slate900,
                    maxLines = 2
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The price follows the value in serviceTypeDelegate, and is greyed instead of
                    // amber when the item is sold out.
                    Text(
                        "$" + money(menuPrice(serviceTypeDelegate, m)),
                        style = ETyp.h12,
                        color = if (oos) C.slate400 else C.amber600
                    )
                    // The weighted spacer takes the row's leftover width, placing the badge after
                    // the price at the row's end.
                    Spacer(Modifier.weight(1f))
                    // The badge appears only for sold-out items; available items show just the
                    // price.
                    if (oos) {
                        Box(
                            Modifier.clip(Rds.badge).background(C.slate300)
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text(
                                "估清",
                                style = ETyp.h20,
                                color = C.slate600
                            )
                        }
                    }
                }
            }
        }
}
