package net.dalrivik.posnative

/**
 * Status 0 here; setShelfActive passes 1 for the same selection.
 */
internal suspend fun setShelfInactive(selected: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>) = setShelfStatus(selected, 0)
