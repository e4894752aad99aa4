package net.dalrivik.posnative

import androidx.compose.ui.graphics.Color

/** 徽章三色：底色、文字色、邊框色 */
internal data class StatusBadge(val bg: Color, val fg: Color, val border: Color)
