package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Coroutine body that runs saveSupply. */
internal suspend fun saveSupplyJob(
    selected: MutableState<JsonObject?>,
    pSpecial: MutableState<String>,
    pStock: MutableState<String>,
    pDefaultStock: MutableState<String>,
    pThreshold: MutableState<String>,
    daily: MutableState<Map<Int, DailyRow>>,
    cats: MutableState<List<JsonObject>>,
) = saveSupply(selected, pSpecial, pStock, pDefaultStock, pThreshold, daily, cats)
