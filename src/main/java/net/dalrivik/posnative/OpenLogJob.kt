package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Coroutine body that runs openLog. */
suspend fun openLogJob(
    selected: MutableState<JsonObject?>,
    showLog: MutableState<Boolean>,
    logLoading: MutableState<Boolean>,
    logList: MutableState<List<JsonObject>>,
) = openLog(selected, showLog, logLoading, logList)
