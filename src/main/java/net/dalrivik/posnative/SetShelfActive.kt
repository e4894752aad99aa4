package net.dalrivik.posnative

/**
 * Status 1 here; setShelfInactive passes 0 for the same selection.
 */
internal suspend fun setShelfActive(selected: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>) = setShelfStatus(selected, 1)
