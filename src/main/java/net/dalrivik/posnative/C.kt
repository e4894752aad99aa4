package net.dalrivik.posnative

import androidx.compose.ui.graphics.Color

/** Palet warna — Tailwind Slate + accent. */
object C {
    // Slate (UI utama)
    val Slate950 = Color(0xFF020617)
    /**
     * Every colour here has alpha FF, so all are fully opaque. Higher shade numbers are darker.
     */
    val Slate900 = Color(0xFF0F172A)
    val Slate800 = Color(0xFF1E293B)
    val Slate700 = Color(0xFF334155)
    val Slate600 = Color(0xFF475569)
    val Slate500 = Color(0xFF64748B)
    val Slate400 = Color(0xFF94A3B8)
    val Slate300 = Color(0xFFCBD5E1)
    val Slate200 = Color(0xFFE2E8F0)
    val Slate100 = Color(0xFFF1F5F9)
    val Slate50  = Color(0xFFF8FAFC)
    val White    = Color(0xFFFFFFFF)

    // Blue (primary)
    val Blue950 = Color(0xFF172554)
    val Blue900 = Color(0xFF1E3A8A)
    val Blue800 = Color(0xFF1E40AF)
    val Blue700 = Color(0xFF1D4ED8)
    val Blue600 = Color(0xFF2563EB)
    val Blue500 = Color(0xFF3B82F6)
    val Blue400 = Color(0xFF60A5FA)
    val Blue300 = Color(0xFF93C5FD)
    val Blue200 = Color(0xFFBFDBFE)
    val Blue100 = Color(0xFFDBEAFE)
    val Blue50  = Color(0xFFEFF6FF)

    // Emerald (success)
    val Emerald800 = Color(0xFF065F46)
    val Emerald700 = Color(0xFF047857)
    val Emerald600 = Color(0xFF059669)
    val Emerald500 = Color(0xFF10B981)
    val Emerald400 = Color(0xFF34D399)
    val Emerald300 = Color(0xFFA7F3D0)
    val Emerald200 = Color(0xFFA7F3D0)
    val Emerald100 = Color(0xFFD1FAE5)
    val Emerald50  = Color(0xFFECFDF5)

    // Amber (warning)
    val Amber600 = Color(0xFFD97706)
    val Amber500 = Color(0xFFF59E0B)
    val Amber400 = Color(0xFFFBBF24)
    val Amber100 = Color(0xFFFEF3C7)
    // Orange
    val Orange600 = Color(0xFFEA580C)
    val Orange500 = Color(0xFFF97316)
    val Orange100 = Color(0xFFFFEDD5)

    // Rose
    val Rose700 = Color(0xFFBE123C)
    val Rose600 = Color(0xFFE11D48)
    val Rose500 = Color(0xFFF43F5E)
    val Rose300 = Color(0xFFFDA4AF)
    val Rose50  = Color(0xFFFFF1F2)

    // Red (danger)
    val Red700 = Color(0xFFB91C1C)
    val Red600 = Color(0xFFDC2626)
    val Red500 = Color(0xFFEF4444)
    val Red300 = Color(0xFFFCA5A5)
    val Red50  = Color(0xFFFEF2F2)

    // Green
    val Green600 = Color(0xFF16A34A)

    // Violet + Cyan
    val Violet100 = Color(0xFFEDE9FE)
    val Violet300 = Color(0xFFC4B5FD)
    val Violet600 = Color(0xFF7C3AED)
    val Violet700 = Color(0xFF6D28D9)
    val Violet800 = Color(0xFF5B21B6)
    val Cyan400   = Color(0xFF22D3EE)
    val Cyan600   = Color(0xFF0891B2)
    // Purple
    val Purple500 = Color(0xFFA855F7)

    // The screens name the same shades in lower case.
    val amber500 get() = Amber500
    val amber600 get() = Amber600
    val blue100 get() = Blue100
    val blue200 get() = Blue200
    val blue300 get() = Blue300
    val blue400 get() = Blue400
    val blue50 get() = Blue50
    val blue500 get() = Blue500
    val blue600 get() = Blue600
    val blue700 get() = Blue700
    val blue800 get() = Blue800
    val cyan600 get() = Cyan600
    val emerald200 get() = Emerald200
    val emerald50 get() = Emerald50
    val emerald500 get() = Emerald500
    val emerald600 get() = Emerald600
    val emerald700 get() = Emerald700
    val emerald800 get() = Emerald800
    val purple500 get() = Purple500
    val red500 get() = Red500
    val red600 get() = Red600
    val rose300 get() = Rose300
    val rose50 get() = Rose50
    val rose500 get() = Rose500
    val rose600 get() = Rose600
    val rose700 get() = Rose700
    val slate100 get() = Slate100
    val slate200 get() = Slate200
    val slate300 get() = Slate300
    val slate400 get() = Slate400
    val slate50 get() = Slate50
    val slate500 get() = Slate500
    val slate600 get() = Slate600
    val slate700 get() = Slate700
    val slate800 get() = Slate800
    val slate900 get() = Slate900
    val slate950 get() = Slate950
    val violet600 get() = Violet600
    val white get() = White
}
