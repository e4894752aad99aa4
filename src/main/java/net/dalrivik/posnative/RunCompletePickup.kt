package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** suspend bridge */
suspend fun runCompletePickup(
    selected: MutableState<JsonObject?>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
) = completePickup(selected, typeF, statusF, count, orders, page, ready)
