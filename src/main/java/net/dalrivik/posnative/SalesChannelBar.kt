/*
 * Renders a rounded card for one sales channel from a Gson JsonObject: a header row with the label
 * and rate, a row with the order count and amount, and a track whose filled part grows with the
 * rate.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

// Draws one sales channel's label, rate, order count, amount and a proportional rate bar.
@Composable
private fun ChannelBar(label: String, node: JsonObject, rateColor: Color, barColor: Color) {
    // The same rate value drives both the percentage text and the bar width, so the two always
    // come from one read of "rate".
    val rate = node.int("rate")
    val count = node.int("count")
    val amt = node.num("amount")
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(C.slate50).border(1.dp, C.slate200, RoundedCornerShape(12.dp))
        .padding(12.dp)) {
        // 名稱靠左、% 靠右
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the label take only the width the rate text leaves, so a long label
            // is cut to one ellipsized line instead of pushing the percentage off the card.
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("$rate%", fontSize = 14.sp, fontWeight = FontWeight.Black, color = rateColor)
        }
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("$count 單", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = C.slate400)
            // The weighted spacer pushes the amount to the right edge, keeping the count on the
            // left.
            Spacer(Modifier.weight(1f))
            Text("$" + money0(amt), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = C.slate400)
        }
        Spacer(Modifier.height(5.dp))
        // 進度條(高 11dp)
        Box(Modifier.fillMaxWidth().height(11.dp).clip(RoundedCornerShape(6.dp)).background(C.slate200)) {
            // The fraction is the rate clamped to 0..100 and divided by 100. For example, 37 fills
            // 0.37 of the track, 150 fills all of it and -5 fills none, while the text above still
            // shows the unclamped value.
            Box(Modifier.fillMaxWidth((rate.coerceIn(0, 100)) / 100f).height(11.dp)
                .clip(RoundedCornerShape(6.dp)).background(barColor))
        }
    }
}
