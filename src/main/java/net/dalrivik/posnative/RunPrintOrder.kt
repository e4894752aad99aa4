package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** suspend bridge */
suspend fun runPrintOrder(
    scope: CoroutineScope,
    selected: MutableState<JsonObject?>,
    printCooldownAt: MutableState<Map<String, Long>>,
) = printOrder(scope, selected, printCooldownAt)
