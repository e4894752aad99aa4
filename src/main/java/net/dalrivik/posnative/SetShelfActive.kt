/*
 * Sets the selected item's shelf status to 1 through setShelfStatus.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun setShelfActive(selected: MutableState<JsonObject?>) = setShelfStatus(selected, 1)
