package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** 以 true 呼叫 load 重新載入銷售資料 */
private suspend fun runSalesLoad(range: MutableState<String>, rangeBadge: MutableState<String>, boardTitle: MutableState<String>,
    chartData: MutableState<JsonObject?>, liveData: MutableState<JsonObject?>, insightText: MutableState<String>, ready: MutableState<Boolean>) =
    load(range, rangeBadge, boardTitle, chartData, liveData, insightText, ready, true)
