/*
 * Shared dp sizes for chips, buttons, inputs, headers, dots and borders.
 */
package net.dalrivik.posnative

import androidx.compose.ui.unit.dp

/** Dimensi umum komponen (dp). */
object Dim {
    val chipHeight = 40.dp
    val buttonHeight = 44.dp
    /**
     * A taller button than buttonHeight, 50 dp against 44 dp.
     */
    val buttonHeightLg = 50.dp
    val inputHeight = 44.dp
    val headerHeight = 46.dp
    val dotSize = 10.dp
    val dotSizeSm = 8.dp
    val borderWidth = 2.dp
    val borderWidthThin = 1.dp
}
