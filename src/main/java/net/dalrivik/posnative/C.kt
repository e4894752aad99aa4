/*
 * Holds fixed Compose colors grouped by hue, each given as an ARGB long whose leading FF byte
 * makes it fully opaque. Within a hue, a higher number means a darker shade. Callers pick a color
 * by name instead of repeating the literal.
 */
package net.dalrivik.posnative

import androidx.compose.ui.graphics.Color

/** Palet warna — Tailwind Slate + accent. */
object C {
    // Slate (UI utama)
    val slate950 = Color(0xFF020617)
    /**
     * From slate900 down to slate50 each step gets lighter, and white closes the scale.
     */
    val slate900 = Color(0xFF0F172A)
    val slate800 = Color(0xFF1E293B)
    val slate700 = Color(0xFF334155)
    val slate600 = Color(0xFF475569)
    val slate500 = Color(0xFF64748B)
    val slate400 = Color(0xFF94A3B8)
    val slate300 = Color(0xFFCBD5E1)
    val slate200 = Color(0xFFE2E8F0)
    val slate100 = Color(0xFFF1F5F9)
    val slate50  = Color(0xFFF8FAFC)
    val white    = Color(0xFFFFFFFF)

    // Blue (primary)
    val blue950 = Color(0xFF172554)
    /**
     * Blue follows the same numbering as slate, with blue950 the darkest and blue50 the lightest.
     */
    val blue900 = Color(0xFF1E3A8A)
    val blue800 = Color(0xFF1E40AF)
    val blue700 = Color(0xFF1D4ED8)
    val blue600 = Color(0xFF2563EB)
    val blue500 = Color(0xFF3B82F6)
    val blue400 = Color(0xFF60A5FA)
    val blue300 = Color(0xFF93C5FD)
    val blue200 = Color(0xFFBFDBFE)
    val blue100 = Color(0xFFDBEAFE)
    val blue50  = Color(0xFFEFF6FF)

    // Emerald (success)
    val emerald800 = Color(0xFF065F46)
    /**
     * Emerald has no 900 or 950 shade, so emerald800 is its darkest.
     */
    val emerald700 = Color(0xFF047857)
    val emerald600 = Color(0xFF059669)
    val emerald500 = Color(0xFF10B981)
    val emerald400 = Color(0xFF34D399)
    val emerald300 = Color(0xFF6EE7B7)
    val emerald200 = Color(0xFFA7F3D0)
    val emerald100 = Color(0xFFD1FAE5)
    val emerald50  = Color(0xFFECFDF5)

    // Amber (warning)
    val amber600 = Color(0xFFD97706)
    /**
     * Amber offers only the 600, 500, 400 and 100 steps.
     */
    val amber500 = Color(0xFFF59E0B)
    val amber400 = Color(0xFFFBBF24)
    val amber100 = Color(0xFFFEF3C7)
    // Orange
    val orange600 = Color(0xFFEA580C)
    val orange500 = Color(0xFFF97316)
    val orange100 = Color(0xFFFFEDD5)

    // Rose
    val rose700 = Color(0xFFBE123C)
    /**
     * Rose and red use the same five steps: 700, 600, 500, 300 and 50.
     */
    val rose600 = Color(0xFFE11D48)
    val rose500 = Color(0xFFF43F5E)
    val rose300 = Color(0xFFFDA4AF)
    val rose50  = Color(0xFFFFF1F2)

    // Red (danger)
    val red700 = Color(0xFFB91C1C)
    val red600 = Color(0xFFDC2626)
    val red500 = Color(0xFFEF4444)
    val red300 = Color(0xFFFCA5A5)
    val red50  = Color(0xFFFEF2F2)

    // Green
    val green600 = Color(0xFF16A34A)

    // Violet + Cyan
    val violet100 = Color(0xFFEDE9FE)
    /**
     * Violet and cyan share one group, and cyan has only the 400 and 600 steps.
     */
    val violet300 = Color(0xFFC4B5FD)
    val violet600 = Color(0xFF7C3AED)
    val violet700 = Color(0xFF6D28D9)
    val violet800 = Color(0xFF5B21B6)
    val cyan400   = Color(0xFF22D3EE)
    val cyan600   = Color(0xFF0891B2)
    // Purple
    val purple500 = Color(0xFFA855F7)
}
