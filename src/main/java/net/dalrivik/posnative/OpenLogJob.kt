package net.dalrivik.posnative

/** Coroutine body that runs openLog. */
suspend fun openLogJob(
    selected: androidx.compose.runtime.MutableState<com.google.gson.JsonObject?>,
    showLog: androidx.compose.runtime.MutableState<Boolean>,
    logLoading: androidx.compose.runtime.MutableState<Boolean>,
    logList: androidx.compose.runtime.MutableState<List<com.google.gson.JsonObject>>,
) = openLog(selected, showLog, logLoading, logList)
