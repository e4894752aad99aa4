/*
 * Shared corner shapes, with radii shrinking from card at 16dp to tag at 6dp; dot is fully round.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object Rds {
    val card = RoundedCornerShape(16.dp)
    val button = RoundedCornerShape(12.dp)
    val badge = RoundedCornerShape(8.dp)
    val tag = RoundedCornerShape(6.dp)
    val dot = CircleShape
}
