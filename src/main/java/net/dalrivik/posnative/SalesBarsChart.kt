/*
 * Renders a compact Compose bar chart from label/value pairs, with each pair becoming an
 * equal-width column whose bar is scaled against the largest value. Labels are thinned to roughly
 * twelve, and the summed total and the pair count appear below.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one bar per period with its label and a total line underneath.
@Composable private fun BarsChart(list: List<Pair<String, Double>>) {
    // An empty list falls back to 1.0, and the floor of 1.0 prevents division by zero; values
    // under 1 all scale against 1.
    val maxV = (list.maxOfOrNull { it.second } ?: 1.0).coerceAtLeast(1.0)
    // Ceiling division keeps about twelve labelled columns; for example, 30 entries give
    // (30+11)/12 = 3, labelling indices 0, 3, …, 27 plus 29.
    val labelStep = if (list.size <= 12) 1 else (list.size + 11) / 12
    val total = list.sumOf { it.second }
    Row(Modifier.fillMaxWidth().height(96.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom) {
        list.forEachIndexed { i, (label, v) ->
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start) {
                // Scales into 72dp with a 2dp minimum so zero or negative values stay visible; for
                // example, v=50 and maxV=200 give 18dp.
                val barH = (72.0 * (v / maxV)).coerceAtLeast(2.0)
                Box(Modifier.fillMaxWidth().height(barH.toFloat().dp)
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)).background(C.blue500))
                // Only every labelStep-th label and the last one are shown
                Text(if (i % labelStep == 0 || i == list.size - 1) label else "", Modifier.fillMaxWidth(),
                    fontSize = 7.sp, color = C.slate400, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    maxLines = 1)
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    // Total uses the unscaled sum, with a literal dollar sign before the money-formatted amount.
    Text("期間合計：\$${money(total)}（共 ${list.size} 段）", Modifier.fillMaxWidth(),
        fontSize = 11.sp, color = C.slate500, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
}
