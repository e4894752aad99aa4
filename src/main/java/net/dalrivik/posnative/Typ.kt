/*
 * Compose text styles shared by the app. Typ is the standard scale of nine sizes, from 10 to 24
 * sp. ETyp is the large-font scale, from 12 to 36 sp. Each style sets only size and weight.
 */
package net.dalrivik.posnative

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 共用字級（標準模式），由小到大。 */
object Typ {
    val tiny = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold)
    val micro = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold)
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold)
    val body = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)
    /**
     * From 15 sp up, the weight steps from Bold to Black.
     */
    val nav = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Black)
    val title = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Black)
    val section = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Black)
    val headline = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Black)
    val display = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Black)
}

/** 大字模式字級：名稱即字號（sp）。 */
object ETyp {
    val h12 = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Black)
    val h20 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Black)
    /**
     * Same size as h20 but Medium, the only ETyp style not in Black.
     */
    val h20med = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium)
    val h30 = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Black)
    val h36 = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Black)
}
