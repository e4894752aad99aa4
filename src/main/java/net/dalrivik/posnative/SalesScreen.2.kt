package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readRange(state: MutableState<String>): String = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readInfo(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readSummary(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readNote(state: MutableState<String>): String = state.value

private fun readLabel(state: MutableState<String>): String = state.value

private fun readHeading(state: MutableState<String>): String = state.value

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// 各 range 所需的 chart_range 數字、API date、以及標題×副標；未知 range 視作 30 天。
private fun rangeParams(state: MutableState<String>): Triple<Int, String, Pair<String, String>> {
    // Uses the device's default zone. "today" and "yesterday" share range 1 and differ only in the
    // date sent.
    val today = LocalDate.now()
    val fmt = DateTimeFormatter.ISO_LOCAL_DATE
    return when (state.value) {
        "yesterday" -> Triple(1, today.minusDays(1).format(fmt), "昨日數據" to "昨日綜合銷售指標")
        "7days" -> Triple(2, today.format(fmt), "過去 7 天" to "近 7 日銷售指標")
        "today" -> Triple(1, today.format(fmt), "按下單時間 · 即時" to "今日即時營運盤子")
        else -> Triple(3, today.format(fmt), "過去 30 天" to "近 30 日銷售指標")
    }
}

// 主讀取流程：一律先走 getInfoForStatisticChartForStaff；today 另外再撈即時端點。
// 失敗時 info/summary 留空並以 toast 告知。
suspend fun loadSales(
    rangeKeyState: MutableState<String>,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    infoState: MutableState<JsonObject?>,
    summaryState: MutableState<JsonObject?>,
    statusTextState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    isManualRefresh: Boolean = false,
) {
    val (chartRange, apiDate, header) = rangeParams(rangeKeyState)
    setTitle(titleState, header.first)
    setSubtitle(subtitleState, header.second)

    val payload = mapOf("range" to chartRange, "channel" to 0, "date" to apiDate)
    // 圖表 info
    val resInfo = Api.api("/order/getInfoForStatisticChartForStaff", payload)
    // Info counts only when the result is Ok, the code is 200 and data holds an "info" object;
    // anything else clears infoState.
    val infoOk = resInfo is ApiResult.Ok && (resInfo as ApiResult.Ok).code == 200 &&
        (resInfo as ApiResult.Ok).data?.getAsJsonObject("info") != null
    val info: JsonObject? = if (infoOk) (resInfo as ApiResult.Ok).data!!.getAsJsonObject("info") else null
    setInfo(infoState, info)

    val todayLiveData: JsonObject?
    if (readRange(rangeKeyState) == "today") {
        val resToday = Api.api("/order/getTodayLiveForStaff")
        todayLiveData = if (resToday is ApiResult.Ok && (resToday as ApiResult.Ok).code == 200 &&
            (resToday as ApiResult.Ok).data?.getAsJsonObject("info") != null
        ) (resToday as ApiResult.Ok).data!!.getAsJsonObject("info") else null
        setSummary(summaryState, todayLiveData)
        // Warns only when both the live call and the chart call failed, and never on a manual
        // refresh.
        if (todayLiveData == null && !infoOk && !isManualRefresh) {
            ToastBus.show("今日實時數據載入失敗", "warn")
        }
    } else {
        // 非 today 不撈今日即時；失敗時 toast 提示。
        if (!infoOk && resInfo is ApiResult.Ok) {
            // Only an Ok result that failed the check toasts here; an empty msg falls back to the
            // fixed text.
            val msg = (resInfo as ApiResult.Ok).msg
            ToastBus.show(if (msg.isEmpty()) "報表載入失敗" else msg, "warn")
        }
        // Cleared so today's live summary never stays under another range.
        setSummary(summaryState, null)
    }

    // 說明列
    val curInfo = readInfo(infoState)
    val curSummary = readSummary(summaryState)
    val src = curInfo?.getAsJsonObject("source")
    val self = src?.getAsJsonObject("self")
    val staff = src?.getAsJsonObject("staff")
    // A today range with no summary falls through to the info branch; if info is also null, the
    // status text stays as it was.
    if (readRange(rangeKeyState) == "today" && curSummary != null) {
        // Keeps characters 11–15 of updated_at, which is HH:mm when the value is shaped like
        // yyyy-MM-ddTHH:mm:ss; shorter values are shown whole.
        val updated = str(curSummary, "updated_at").let { if (it.length >= 16) it.substring(11, 16) else it }
        setStatusText(statusTextState, "已完成 ${int(curSummary, "done_count")} 單 · 更新 $updated")
    } else if (curInfo != null) {
        val selfCnt = int(self, "count")
        val staffCnt = int(staff, "count")
        val selfRate = int(self, "rate")
        val staffRate = int(staff, "rate")
        val total = selfCnt + staffCnt
        // Order matters: zero orders first, then self at or above 60, then staff. With self 70 and
        // staff 30, the self message wins.
        val note = when {
            total == 0 -> "本期無有效訂單數據。"
            selfRate >= 60 -> "自助下單佔比 ${selfRate}%，有效緩解櫃檯排隊壓力。"
            staffRate >= 60 -> "人工落單佔比 ${staffRate}%，可引導顧客使用手機 QR 自助下單。"
            else -> "人工與自助渠道分流均衡（${staffRate}% / ${selfRate}%）。"
        }
        setStatusText(statusTextState, note)
    }
    writeFlag(loadingState, true)
    // Shown on every manual refresh, whether or not the calls succeeded.
    if (isManualRefresh) ToastBus.show("數據已刷新", "ok")
}

private fun selectToday(state: MutableState<String>) {
    setRangeKey(state, "today")
}

private fun selectYesterday(state: MutableState<String>) {
    setRangeKey(state, "yesterday")
}

private fun select7Days(state: MutableState<String>) {
    setRangeKey(state, "7days")
}

private fun select30Days(state: MutableState<String>) {
    // "30days" has no case of its own in rangeParams; it takes the else branch.
    setRangeKey(state, "30days")
}

private fun selectFood(state: MutableState<String>) {
    setCategoryKey(state, "food")
}

private fun selectPayment(state: MutableState<String>) {
    setCategoryKey(state, "payment")
}

private fun selectCategory(state: MutableState<String>) {
    setCategoryKey(state, "category")
}

private fun launchSalesRefresh(
    coroutineScope: CoroutineScope,
    rangeKeyState: MutableState<String>,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    infoState: MutableState<JsonObject?>,
    summaryState: MutableState<JsonObject?>,
    statusTextState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    coroutineScope.launch {
        loadSales(rangeKeyState, titleState, subtitleState, infoState, summaryState, statusTextState, loadingState, true)
    }
}

private fun enableSales(state: MutableState<Boolean>) {
    writeEnabled(state, true)
}

private fun disableSales(state: MutableState<Boolean>) {
    writeEnabled(state, false)
}
