/*
 * Spacing scale in dp, mostly in 4 dp steps.
 */
package net.dalrivik.posnative

import androidx.compose.ui.unit.dp

/** 共用間距常數。 */
object Sp {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val x2 = 24.dp
    val x3 = 32.dp
}
