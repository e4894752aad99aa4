/*
 * Maps UI roles (primary, success, warning, danger, info, neutral, dark surfaces) to shades of the
 * C palette, so screens can refer to a role instead of a raw shade; each role has a base colour
 * plus darker, lighter or on-dark variants.
 */
package net.dalrivik.posnative

/**
 * 共用語意色彩，取自 [C] 色盤。
 */
object Semantic {
    val primary = C.blue600
    val primaryDark = C.blue800
    val primaryBorder = C.blue700
    val primaryLight = C.blue50
    val primaryBorderLight = C.blue200

    val success = C.emerald600
    val successDark = C.emerald700
    val successLight = C.emerald50
    val successOnDark = C.emerald400

    val warning = C.amber600
    val warningLight = C.amber100
    val warningOnDark = C.amber400

    val danger = C.rose600
    /**
     * Unlike the other danger entries, which use rose, dangerDark is taken from the red family.
     */
    val dangerDark = C.red700
    val dangerLight = C.rose50
    val dangerOnDark = C.rose500

    val info = C.violet600
    val infoLight = C.violet100

    val neutralBg = C.slate100
    val neutralSurface = C.white
    val neutralBorder = C.slate200
    val neutralBorderDark = C.slate300
    val neutralText = C.slate800
    val neutralTextSecondary = C.slate500
    val neutralTextMuted = C.slate400

    val darkSurface = C.slate950
    val darkSurfaceAlt = C.slate900
    /**
     * Shares C.slate800 with neutralText, so changing that shade in C moves both.
     */
    val darkBorder = C.slate800
    val onDark = C.white
    /**
     * Shares C.slate400 with neutralTextMuted, so the two always look the same.
     */
    val onDarkSecondary = C.slate400
}
