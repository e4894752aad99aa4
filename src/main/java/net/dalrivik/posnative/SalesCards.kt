/*
 * Defines two private Compose card layouts: a three-line text card and a card with a heading row
 * over a horizontal fill bar. Both clip, fill and border with the same 12dp rounded shape, so the
 * background and the border follow identical corners.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

// KPI card: a label, a value and a sub-line.
@Composable
private fun KpiCard(
    label: String, value: String, sub: String,
    valueColor: Color?, modifier: Modifier,
) {
    // The caller's modifier comes first, so its size and placement apply before the card styling.
    // Clipping before the background gives the fill rounded corners, and padding last insets the
    // text inside the border.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(C.slate50)
            .border(1.dp, C.slate200, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        Text(label, color = C.slate400, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // A null valueColor falls back to C.slate900. One line with an ellipsis keeps a long value
        // from making the card taller.
        Text(
            value, color = valueColor ?: C.slate900, fontSize = 20.sp, fontWeight = FontWeight.Black,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp),
        )
        Text(
            sub, color = C.slate400, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp),
        )
    }
}

// Ratio card: left and right texts above a bar filled to pct percent (capped at 100).
@Composable
private fun RatioCard(left: String, right: String, rightColor: Color, pct: Int, barColor: Color) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.white)
            .border(2.dp, C.slate200, RoundedCornerShape(12.dp)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Row measures the weighted left text after the unweighted right text, so the right
            // text keeps its full width and only the left text is ellipsized.
            Text(left, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Black,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(right, color = rightColor, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(7.dp))
        // This full-width box is the bar's track. The inner box draws on top from the left edge,
        // because Box aligns children to the top start by default.
        Box(Modifier.fillMaxWidth().height(9.dp).clip(RoundedCornerShape(6.dp)).background(C.slate100)) {
            // With pct 45 the fraction is 0.45 of the track width; pct 130 becomes 1f, so the bar
            // fills the track exactly.
            Box(Modifier.fillMaxWidth(if (pct > 100) 1f else pct / 100f).height(9.dp).clip(RoundedCornerShape(6.dp)).background(barColor))
        }
    }
}
