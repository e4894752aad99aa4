package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Sets the selected item's shelf status to 0 through setShelfStatus.
 */
internal suspend fun setShelfInactive(selected: MutableState<JsonObject?>) = setShelfStatus(selected, 0)
