package net.dalrivik.posnative

/** Coroutine body that runs saveSupply. */
internal suspend fun saveSupplyJob(
    selected: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>,
    pSpecial: androidx.compose.runtime.MutableState<String>,
    pStock: androidx.compose.runtime.MutableState<String>,
    pDefaultStock: androidx.compose.runtime.MutableState<String>,
    pThreshold: androidx.compose.runtime.MutableState<String>,
    daily: androidx.compose.runtime.MutableState<Map<Int, DailyRow>>,
    cats: androidx.compose.runtime.MutableState<List<com.google.gson.JsonObject>>,
) = saveSupply(selected, pSpecial, pStock, pDefaultStock, pThreshold, daily, cats)
