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
    val Emerald300 = Color(0xFF6EE7B7)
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
    val amber500 @JvmName("lcAmber500") get() = Amber500
    val amber600 @JvmName("lcAmber600") get() = Amber600
    val blue100 @JvmName("lcBlue100") get() = Blue100
    val blue200 @JvmName("lcBlue200") get() = Blue200
    val blue300 @JvmName("lcBlue300") get() = Blue300
    val blue400 @JvmName("lcBlue400") get() = Blue400
    val blue50 @JvmName("lcBlue50") get() = Blue50
    val blue500 @JvmName("lcBlue500") get() = Blue500
    val blue600 @JvmName("lcBlue600") get() = Blue600
    val blue700 @JvmName("lcBlue700") get() = Blue700
    val blue800 @JvmName("lcBlue800") get() = Blue800
    val cyan600 @JvmName("lcCyan600") get() = Cyan600
    val emerald200 @JvmName("lcEmerald200") get() = Emerald200
    val emerald50 @JvmName("lcEmerald50") get() = Emerald50
    val emerald500 @JvmName("lcEmerald500") get() = Emerald500
    val emerald600 @JvmName("lcEmerald600") get() = Emerald600
    val emerald700 @JvmName("lcEmerald700") get() = Emerald700
    val emerald800 @JvmName("lcEmerald800") get() = Emerald800
    val purple500 @JvmName("lcPurple500") get() = Purple500
    val red500 @JvmName("lcRed500") get() = Red500
    val red600 @JvmName("lcRed600") get() = Red600
    val rose300 @JvmName("lcRose300") get() = Rose300
    val rose50 @JvmName("lcRose50") get() = Rose50
    val rose500 @JvmName("lcRose500") get() = Rose500
    val rose600 @JvmName("lcRose600") get() = Rose600
    val rose700 @JvmName("lcRose700") get() = Rose700
    val slate100 @JvmName("lcSlate100") get() = Slate100
    val slate200 @JvmName("lcSlate200") get() = Slate200
    val slate300 @JvmName("lcSlate300") get() = Slate300
    val slate400 @JvmName("lcSlate400") get() = Slate400
    val slate50 @JvmName("lcSlate50") get() = Slate50
    val slate500 @JvmName("lcSlate500") get() = Slate500
    val slate600 @JvmName("lcSlate600") get() = Slate600
    val slate700 @JvmName("lcSlate700") get() = Slate700
    val slate800 @JvmName("lcSlate800") get() = Slate800
    val slate900 @JvmName("lcSlate900") get() = Slate900
    val slate950 @JvmName("lcSlate950") get() = Slate950
    val violet600 @JvmName("lcViolet600") get() = Violet600
    val white @JvmName("lcWhite") get() = White
}
