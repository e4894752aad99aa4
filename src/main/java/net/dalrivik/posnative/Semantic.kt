package net.dalrivik.posnative

/**
 * 共用語意色彩，取自 [C] 色盤。
 */
object Semantic {
    /**
     * Screens take colours from these roles, so a shade is changed here once rather than at each
     * use.
     */
    val primary = C.Blue600
    val primaryDark = C.Blue800
    val primaryBorder = C.Blue700
    val primaryLight = C.Blue50
    val primaryBorderLight = C.Blue200

    val success = C.Emerald600
    val successDark = C.Emerald700
    val successLight = C.Emerald50
    val successOnDark = C.Emerald400

    val warning = C.Amber600
    val warningLight = C.Amber100
    val warningOnDark = C.Amber400

    val danger = C.Rose600
    /**
     * dangerDark takes a Red shade while every other danger role uses Rose.
     */
    val dangerDark = C.Red700
    val dangerLight = C.Rose50
    val dangerOnDark = C.Rose500

    val info = C.Violet600
    val infoLight = C.Violet100

    val neutralBg = C.Slate100
    val neutralSurface = C.White
    val neutralBorder = C.Slate200
    val neutralBorderDark = C.Slate300
    val neutralText = C.Slate800
    val neutralTextSecondary = C.Slate500
    val neutralTextMuted = C.Slate400

    val darkSurface = C.Slate950
    val darkSurfaceAlt = C.Slate900
    /**
     * Shares C.Slate800 with neutralText, so changing that shade in C moves both.
     */
    val darkBorder = C.Slate800
    val onDark = C.White
    val onDarkSecondary = C.Slate400
}
