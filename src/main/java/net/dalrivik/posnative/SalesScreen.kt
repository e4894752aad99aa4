/*
 * Builds a staff sales dashboard in Compose. Chips pick a time range and a list metric; a range
 * change, a manual tick, or a 15-second timer in today mode reruns loadSales. loadSales fetches
 * statistic-chart info for the range and, for today only, a separate live summary. It writes
 * results into MutableState objects that SalesScreen owns and passes by reference, in a fixed
 * order: header texts, chart info, live summary, status note, then the ready flag. The screen
 * picks one JSON object for the lists and KPI cards, and a button opens a dialog that asks the
 * server for an AI insight report.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fill colors for payment rows, picked by row index modulo six, so the seventh label (index 6)
 * reuses emerald500 and the eighth reuses violet600.
 */
private val PAY_COLORS = listOf(C.emerald500, C.violet600, C.amber500, C.rose500, C.cyan600, C.blue500)

// ============================================================
// SalesScreen
// 左半：時間 / 數據欄選擇 + 熱門食品 / 支付 / 分類占比
// 右半：營運維度 KPI 小卡 + 下單渠道分流 + 營業額圖表 + 營運提示
// ============================================================

@Composable
fun SalesScreen(session: Int) {
    // Scope tied to this composition. The refresh tile launches its manual loadSales here, apart
    // from both LaunchedEffect coroutines, so that load is not restarted by a range change.
    val scope = rememberCoroutineScope()
    // Range key, one of "today", "yesterday", "7days" or "30days". It is a key of the first
    // LaunchedEffect, so assigning it cancels any running load and starts a new one.
    val range = remember { mutableStateOf("today") }
    // Chooses the left list: "food" draws the TOP5, "payment" the payment shares, and any other
    // value falls to the category list.
    val metric = remember { mutableStateOf("food") }
    // Receives loadSales' chart info for the current range. It becomes null whenever that request
    // fails, including when a later range fails after an earlier one succeeded.
    val liveData = remember { mutableStateOf<JsonObject?>(null) }
    // Receives loadSales' live summary. It is filled only in today mode and set to null for every
    // other range or when the live endpoint fails.
    val todayData = remember { mutableStateOf<JsonObject?>(null) }
    // False until the first loadSales finishes. loadSales only ever sets it to true, so later
    // reloads keep the previous content on screen instead of showing the loader again.
    val ready = remember { mutableStateOf(false) }
    // Receives the status note built at the end of loadSales (completed count and update time, or
    // the channel-split note). It stays "—" until a load writes one.
    val insightText = remember { mutableStateOf("—") }
    // Receives the second text of rangeParams, and rangeBadge below receives the first. Both start
    // with the today texts, so the first frame already matches what the first load writes.
    val boardTitle = remember { mutableStateOf("今日即時營運盤子") }
    val rangeBadge = remember { mutableStateOf("按下單時間 · 即時") }
    // Third key of the first effect. forceInsight becomes true only when this is above zero while
    // the range is today.
    val manualTick = remember { mutableIntStateOf(0) }
    // Controls whether AiInsightDialog is composed at the bottom of SalesScreen.
    val showInsightDialog = remember { mutableStateOf(false) }

    // 切換分頁 / 區間時抓一次
    LaunchedEffect(session, range.value, manualTick.intValue) {
        // load forwards its arguments in order, so rangeBadge becomes loadSales' title state and
        // boardTitle its subtitle. liveData becomes its info state and todayData its summary
        // state. forceInsight is passed on as the manual-refresh flag.
        load(range, rangeBadge, boardTitle, liveData, todayData, insightText, ready,
            forceInsight = (range.value == "today" && manualTick.intValue > 0))
    }
    // 今日模式 15 秒輪詢
    LaunchedEffect(session) {
        // Keyed only on session, so changing range does not restart this loop. range.value is read
        // fresh on every pass; for other ranges the pass skips the fetch but the loop keeps
        // running.
        while (isActive) {
            // The first poll waits a full interval, since the other effect already loads once when
            // the screen appears.
            delay(15_000L)
            if (range.value == "today") {
                // Polls pass false as the manual flag. A failed today fetch can therefore still
                // raise the warning toast, and no "數據已刷新" toast appears on each tick.
                load(range, rangeBadge, boardTitle, liveData, todayData, insightText, ready,
                    forceInsight = false)
            }
        }
    }

    // 今日模式且有即時資料時用即時資料，否則用區間資料
    val data = if (range.value == "today" && todayData.value != null) todayData.value else liveData.value

    Row(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // ===== 左半：時間 / 數據欄 + 列表（佔 53%）=====
        Column(modifier = Modifier.weight(0.53f).fillMaxHeight().padding(end = 6.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.white)
                    .border(2.dp, C.slate200, RoundedCornerShape(16.dp)).padding(10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("時間:", fontSize = 12.sp, fontWeight = FontWeight.Black, color = C.slate400)
                    Spacer(Modifier.width(8.dp))
                    // Each chip only writes range.value. The reload comes from the LaunchedEffect
                    // keyed on it, and the new header texts arrive before the new numbers.
                    AppChip("今日實時", range.value == "today", Modifier.weight(1f)) { range.value = "today" }
                    Spacer(Modifier.width(5.dp))
                    AppChip("昨日", range.value == "yesterday", Modifier.weight(1f)) { range.value = "yesterday" }
                    Spacer(Modifier.width(5.dp))
                    AppChip("過去 7 天", range.value == "7days", Modifier.weight(1f)) { range.value = "7days" }
                    Spacer(Modifier.width(5.dp))
                    AppChip("過去 30 天", range.value == "30days", Modifier.weight(1f)) { range.value = "30days" }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("數據欄:", fontSize = 12.sp, fontWeight = FontWeight.Black, color = C.slate400)
                    Spacer(Modifier.width(8.dp))
                    // Metric chips only change which list is drawn from data that is already
                    // loaded; switching them sends no request.
                    AppChip("熱門食品 TOP5", metric.value == "food", Modifier.weight(1f)) { metric.value = "food" }
                    Spacer(Modifier.width(5.dp))
                    AppChip("支付佔比", metric.value == "payment", Modifier.weight(1f)) { metric.value = "payment" }
                    Spacer(Modifier.width(5.dp))
                    AppChip("分類銷量", metric.value == "category", Modifier.weight(1f)) { metric.value = "category" }
                }
            }
            Spacer(Modifier.height(8.dp))
            // weight(1f) gives this card all the column height left after the filter card, and the
            // Column inside scrolls when the list is taller.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(C.white)
                    .border(2.dp, C.slate200, RoundedCornerShape(16.dp)).padding(10.dp)
            ) {
                // Order of checks: the loader until the first load ends, then a failure message
                // when the chosen object is null, otherwise the list for the current metric.
                if (!ready.value) {
                    LoadingBox()
                } else if (data == null) {
                    EmptyBox("載入失敗")
                } else {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        when (metric.value) {
                            "food" -> {
                                // top: [["品名", qty], ...]，取前 5 筆做 TOP5 + 比例條
                                val top = data.get("top")?.takeIf { it.isJsonArray }?.asJsonArray
                                    ?.take(5)?.map { entry ->
                                        val arr = entry.asJsonArray
                                        val name = arr.get(0).asString
                                        // Quantity may arrive as a JSON number or a quoted string.
                                        // toString plus trim('"') reads both, so 12 or "12" both
                                        // become 12.0; anything non-numeric counts as 0.
                                        val qty = arr.get(1).toString().trim('"').toDoubleOrNull() ?: 0.0
                                        name to qty
                                    } ?: emptyList()
                                // The source array is cut to five entries before this check, so at
                                // most five cards appear.
                                if (top.isEmpty()) EmptyBox("此期間暫無食品銷售記錄")
                                else {
                                    // 以排行第一為 100%，其餘依比例縮短
                                    val maxQty = top[0].second.let { if (it == 0.0) 1.0 else it }
                                    // Each bar is a percent of the first entry's quantity, floored
                                    // at 6 so small values stay visible. With 40 first and 10
                                    // here, w is 25; with 1 here, 2.5 truncates to 2 and is raised
                                    // to 6. A first quantity of 0 is replaced by 1, so the
                                    // division never uses zero.
                                    top.forEachIndexed { i, (name, qty) ->
                                        val w = (qty / maxQty * 100).toInt().coerceAtLeast(6)
                                        // The unit text shows the quantity truncated to an
                                        // integer, so 2.5 servings prints as 2.
                                        RatioCard("${i + 1}. $name", "${qty.toInt()} 份", C.blue600, w, C.blue500)
                                        Spacer(Modifier.height(10.dp))
                                    }
                                }
                            }
                            "payment" -> {
                                // getAsJsonObject gives null when "payment" is absent, and strList
                                // turns a null object into an empty list. A missing section
                                // therefore shows the empty message.
                                val s = data.getAsJsonObject("payment")
                                val labels = strList(s, "labels")
                                val vals = strList(s, "vals")
                                if (labels.isEmpty()) EmptyBox("此期間暫無支付記錄")
                                else labels.forEachIndexed { i, label ->
                                    val pct = vals.getOrNull(i)?.toDoubleOrNull() ?: 0.0
                                    // Values pair with labels by index; a missing or non-numeric
                                    // value shows as 0%. The percent is truncated, so "33.8"
                                    // prints 33% and fills 0.33 of the bar.
                                    RatioCard(label, "${pct.toInt()}%", C.slate800, pct.toInt(),
                                        PAY_COLORS[i % PAY_COLORS.size])
                                    Spacer(Modifier.height(10.dp))
                                }
                            }
                            else -> {
                                // Same label/value pairing as the payment list, but every bar uses
                                // one amber color.
                                val s = data.getAsJsonObject("category")
                                val labels = strList(s, "labels")
                                val vals = strList(s, "vals")
                                if (labels.isEmpty()) EmptyBox("此期間暫無分類銷售記錄")
                                else labels.forEachIndexed { i, label ->
                                    val pct = vals.getOrNull(i)?.toDoubleOrNull() ?: 0.0
                                    RatioCard(label, "${pct.toInt()}%", C.slate800, pct.toInt(), C.amber500)
                                    Spacer(Modifier.height(10.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
        // ===== 右半：營業指標（佔 47%）=====
        Column(modifier = Modifier.weight(0.47f).fillMaxHeight().padding(start = 6.dp)) {
            // verticalScroll comes before clip, background and border, so the rounded white card
            // and its border scroll together with the KPI content.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .clip(RoundedCornerShape(16.dp)).background(C.white)
                    .border(2.dp, C.slate200, RoundedCornerShape(16.dp)).padding(14.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("營運維度", fontSize = 16.sp, fontWeight = FontWeight.Black, color = C.slate900)
                    // Weighted and cut to one line with an ellipsis, so a long title cannot push
                    // the range badge off the row.
                    Text(boardTitle.value, modifier = Modifier.weight(1f), color = C.blue600,
                        fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Box(
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(C.blue100)
                            .border(1.dp, C.blue200, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) { Text(rangeBadge.value, fontSize = 11.sp, fontWeight = FontWeight.Black, color = C.blue800) }
                }
                Spacer(Modifier.height(12.dp))

                // KPI 小卡：今日即時與歷史範圍各自組資料
                val lists = if (range.value == "today" && todayData.value != null) {
                    // Reached only when todayData.value was non-null in the condition just above.
                    // Each inner list is one row of cards. A Triple holds title, main value, and a
                    // Pair of subtitle text and optional accent color. Today mode reads flat keys
                    // of the live summary.
                    val t = todayData.value!!
                    listOf(
                        listOf(
                            Triple("營業額（按下單時間 · 已扣退款）", "$" + money(num(t, "revenue")),
                                "就餐人次 ${int(t, "guests")} · 有效訂單 ${int(t, "orders")} 單" to null),
                            Triple("進行中（製作 / 待取）", "${int(t, "making_count")} 單",
                                "涉及 $" + money(num(t, "making_amount")) to C.amber600)
                        ),
                        listOf(
                            Triple("待收款（後付未結）", "${int(t, "unpaid_count")} 單",
                                "涉及 $" + money(num(t, "unpaid_amount")) to C.red600),
                            Triple("取消 / 廢單", "${int(t, "cancel_count")} 單",
                                "涉及 $" + money(num(t, "cancel_amount")) to C.slate500)
                        ),
                        listOf(
                            Triple("退菜退款", "${int(t, "refund_count")} 單",
                                "退款金額 $" + money(num(t, "refund_amount")) to C.rose600)
                        )
                    )
                } else {
                    // Range mode reads the nested kpi, channel and cancels objects. A null
                    // liveData yields no rows, so no KPI cards are drawn at all.
                    val lv = liveData.value
                    if (lv == null) emptyList()
                    else listOf(
                        listOf(
                            Triple("營業總額（已扣退款）",
                                "$" + money(num(lv.getAsJsonObject("kpi"), "revenue")),
                                "就餐人次 ${int(lv.getAsJsonObject("kpi"), "guests")} · 有效訂單 ${int(lv.getAsJsonObject("kpi"), "orders")} 單" to null),
                            Triple("平均客單價（按人）",
                                "$" + money(num(lv.getAsJsonObject("kpi"), "avg")),
                                "就餐人次 ${int(lv.getAsJsonObject("kpi"), "guests")}" to null)
                        ),
                        listOf(
                            Triple("堂食 / 外賣自取",
                                "$" + money0(num(lv.getAsJsonObject("channel"), "dine")) + " / $" + money0(num(lv.getAsJsonObject("channel"), "take")),
                                run {
                                    // The takeaway share truncates to a whole percent: dine 300
                                    // and take 100 give 100/400 = 25%. A zero total prints 0%
                                    // instead of dividing.
                                    val dine = num(lv.getAsJsonObject("channel"), "dine")
                                    val take = num(lv.getAsJsonObject("channel"), "take")
                                    val total = dine + take
                                    "自取佔比 " + if (total > 0) ((take / total * 100).toInt()).toString() + "%" else "0%"
                                } to C.blue600),
                            Triple("取消 / 廢單",
                                "${int(lv.getAsJsonObject("cancels"), "count")} 單",
                                "涉及金額 $" + money(num(lv.getAsJsonObject("cancels"), "amount")) to null)
                        ),
                        listOf(
                            Triple("退菜退款",
                                "${int(lv.getAsJsonObject("kpi"), "refund_count")} 單",
                                "退款金額 $" + money(num(lv.getAsJsonObject("kpi"), "refund_amount")) to C.rose600)
                        )
                    )
                }
                // Cards in a row share its width through weight(1f). The two-card rows split in
                // half, and the single refund card spans the whole row.
                for (row in lists) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        row.forEachIndexed { idx, (title, value, subInfo) ->
                            if (idx > 0) Spacer(Modifier.width(10.dp))
                            KpiCard(title, value, subInfo.first, subInfo.second, Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }

                // 下單渠道分流：僅在使用區間資料時顯示
                if (!(range.value == "today" && todayData.value != null) && liveData.value != null) {
                    // Drawn only when the KPI cards came from liveData, meaning not
                    // today-with-summary, and liveData is present.
                    Text("下單渠道分流比例", fontSize = 12.sp, fontWeight = FontWeight.Black, color = C.slate400)
                    Spacer(Modifier.height(6.dp))
                    val lv = liveData.value!!
                    val src = lv.getAsJsonObject("source")
                    // The source object is read with ?., so a missing source, self or staff object
                    // reaches ChannelBar as null.
                    ChannelBar("自助下單（手機 QR / 自助終端）", src?.getAsJsonObject("self"), C.blue600, C.blue500)
                    Spacer(Modifier.height(8.dp))
                    ChannelBar("人工下單（櫃檯收銀 / 服務員 POS）", src?.getAsJsonObject("staff"), C.emerald600, C.emerald500)
                    Spacer(Modifier.height(10.dp))
                }

                // 圖表：今日即時走 hours；今日/昨日區間走 daypart；其他區間走 trend
                val chartPair: Pair<String, List<Pair<String, Double>>>? = run {
                    // The chart source follows the KPI source. With a today summary it uses live
                    // hours. Otherwise today and yesterday use daypart totals, and other ranges
                    // use a daily trend. A null result hides both the chart and its title.
                    if (range.value == "today" && todayData.value != null) {
                        val hours = todayData.value!!.get("hours")?.takeIf { it.isJsonArray }?.asJsonArray
                        val bars = mutableListOf<Pair<String, Double>>()
                        // Index h is the hour, formatted as two digits (8 becomes "08"). Entries
                        // that fail to parse count as 0, and zero hours are dropped, so sales only
                        // at 11 and 12 give exactly two bars.
                        hours?.forEachIndexed { h, el ->
                            val v = try { el.asString.toDouble() } catch (e: Exception) { 0.0 }
                            if (v > 0) bars.add("%02d".format(h) to v)
                        }
                        // A day whose hours are all zero or missing produces no bars, so the chart
                        // and its heading are omitted.
                        if (bars.isNotEmpty()) "今日 24 小時營業額分佈" to bars else null
                    } else {
                        val lv = liveData.value
                        when {
                            lv == null -> null
                            // This branch is also taken in today mode when the live summary failed
                            // but the chart info loaded.
                            range.value == "today" || range.value == "yesterday" -> {
                                val s = lv.getAsJsonObject("daypart")
                                val labels = strList(s, "labels")
                                val vals = strList(s, "vals")
                                if (labels.isEmpty()) null
                                else "餐段營業額" to labels.mapIndexed { i, label ->
                                    label to (vals.getOrNull(i)?.toDoubleOrNull() ?: 0.0)
                                }
                            }
                            else -> {
                                val s = lv.getAsJsonObject("trend")
                                val labels = strList(s, "labels")
                                val dine = strList(s, "dine")
                                val take = strList(s, "take")
                                if (labels.isEmpty()) null
                                else "每日營業額（堂食+自取）" to labels.mapIndexed { i, date ->
                                    val d = dine.getOrNull(i)?.toDoubleOrNull() ?: 0.0
                                    val tk = take.getOrNull(i)?.toDoubleOrNull() ?: 0.0
                                    date to (d + tk)
                                }
                            }
                        }
                    }
                }
                // BarsChart is only called with a non-empty list, since every branch above returns
                // null for an empty one.
                if (chartPair != null) {
                    Text(chartPair.first, fontSize = 12.sp, fontWeight = FontWeight.Black, color = C.slate400)
                    Spacer(Modifier.height(6.dp))
                    BarsChart(chartPair.second)
                }

                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(C.slate950)
                        .padding(10.dp), verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("營運提示: ", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = C.slate400)
                    // Shows the status note written by loadSales, not the AI dialog's output, cut
                    // to two lines with an ellipsis.
                    Text(insightText.value, modifier = Modifier.weight(1f), fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, color = C.white, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The refresh tile calls launchSalesRefresh, which runs loadSales with the
                    // manual flag. That skips the today failure toast and shows "數據已刷新". Neither
                    // LaunchedEffect is restarted by it.
                    Box(
                        modifier = Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(14.dp))
                            .background(C.slate50).border(2.dp, C.slate400, RoundedCornerShape(14.dp))
                            .clickable { refresh(scope, range, rangeBadge, boardTitle, liveData, todayData, insightText, ready) },
                        contentAlignment = Alignment.Center
                    ) { Text("刷新實時數據", fontSize = 14.sp, fontWeight = FontWeight.Black, color = C.slate800) }
                    Spacer(Modifier.width(10.dp))
                    // Only sets the flag; the dialog starts its own request when it enters
                    // composition.
                    Box(
                        modifier = Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(14.dp))
                            .background(Brush.horizontalGradient(listOf(C.blue600, Color(0xFF4F46E5))))
                            .clickable { showInsightDialog.value = true },
                        contentAlignment = Alignment.Center
                    ) { Text("AI 經營洞察", fontSize = 15.sp, fontWeight = FontWeight.Black, color = C.white) }
                }
            }
        }
    }
    // The dialog's remembered state lives inside this branch. Closing and reopening it therefore
    // starts with fresh state and sends a new forced request.
    if (showInsightDialog.value) {
        AiInsightDialog(onDismiss = { showInsightDialog.value = false })
    }
}

/**
 * Draws a title/value row over a track whose filled part is percent/100 of its width, so 25 fills
 * a quarter. offset(y = 5.dp) comes after padding, so the content is drawn 5dp lower without
 * changing the card's measured size.
 */
@Composable
private fun RatioCard(title: String, value: String, valueColor: Color, percent: Int, barColor: Color) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(C.slate50)
            .border(2.dp, C.slate100, RoundedCornerShape(14.dp)).padding(12.dp).offset(y = 5.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Black,
                color = C.slate800, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(value, fontSize = 16.sp, fontWeight = FontWeight.Black, color = valueColor)
        }
        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(C.slate100)) {
            Box(modifier = Modifier.fillMaxWidth(fraction = percent / 100f).height(8.dp)
                .clip(RoundedCornerShape(4.dp)).background(barColor))
        }
    }
}

// 單一渠道分流列：title + 金額 + 占比 bar
@Composable
private fun ChannelBar(title: String, ch: JsonObject?, mainColor: Color, barColor: Color) {
    // ch may be null, and both numbers are read through num. The percent is truncated and clamped
    // to 0..100, so the filled fraction stays within the track.
    val amount = num(ch, "amount")
    val percent = num(ch, "percent").toInt().coerceIn(0, 100)
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.slate50)
            .border(2.dp, C.slate100, RoundedCornerShape(12.dp)).padding(10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = C.slate700, modifier = Modifier.weight(1f))
            // The text shows percent and amount only for a positive amount; otherwise it reads
            // "0%". The bar below still uses the clamped percent either way.
            Text(if (amount > 0) "${percent}% · $" + money0(amount) else "0%", fontSize = 14.sp,
                fontWeight = FontWeight.Black, color = mainColor)
        }
        Spacer(Modifier.height(6.dp))
        Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(C.slate100)) {
            Box(modifier = Modifier.fillMaxWidth(fraction = percent / 100f).height(6.dp)
                .clip(RoundedCornerShape(3.dp)).background(barColor))
        }
    }
}

/**
 * Shows a title, a large value in the accent color (slate800 when accent is null), and an optional
 * subtitle. The caller supplies the modifier, here weight(1f) for row sharing. As in RatioCard,
 * the content is offset 5dp down after padding.
 */
@Composable
private fun KpiCard(title: String, value: String, sub: String?, accent: Color?, modifier: Modifier) {
    Column(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).background(C.slate50)
            .border(2.dp, C.slate100, RoundedCornerShape(14.dp)).padding(12.dp).offset(y = 5.dp)
    ) {
        Text(title, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = C.slate400)
        Spacer(Modifier.height(4.dp))
        Text(value, fontSize = 24.sp, fontWeight = FontWeight.Black,
            color = accent ?: C.slate800)
        if (sub != null) Text(sub, fontSize = 11.sp, fontWeight = FontWeight.Black, color = C.slate500)
    }
}

// 長條圖：
//   · 黃色虛線刻度線（共 4 條）
//   · 漸層 bar（顏色依序輪替）+ 上方數值標籤 + 底部 label
@Composable
private fun BarsChart(bars: List<Pair<String, Double>>) {
    // Bars are scaled against the largest value. An empty list or an all-zero maximum uses 1, so
    // each fraction is computed without dividing by zero; values 50 and 200 give fractions 0.25
    // and 1.
    val max = (bars.maxOfOrNull { it.second } ?: 1.0).let { if (it == 0.0) 1.0 else it }
    // 每條 bar 的漸層起始色
    val barColors = listOf(
        C.blue500, C.blue600, C.emerald500, C.blue400, C.blue700,
        C.cyan600, C.blue300, C.blue800
    )
    // The chart area is 124dp tall, of which up to 80dp is bar height. The rest leaves room for
    // the value label above each bar and the label text below it.
    val chartH = 124.dp
    val barH = 80.dp

    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(C.slate50).border(1.dp, C.slate200, RoundedCornerShape(12.dp)).padding(8.dp)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(chartH)) {
            val plotH = barH

            // 1) 黃色虛線刻度線
            Canvas(modifier = Modifier.matchParentSize()) {
                // Grid line y equals 80dp minus g/3 of 76dp. That puts lines at 80, about 54.7,
                // about 29.3 and 4dp from the top for g = 0..3, converted to px at draw time.
                // Dashes are 5px on and 3.5px off.
                val linePaint = Color(0xFFFBBF24)
                val dashEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 3.5f), 0f)
                val topY = 4.dp.toPx()
                val baseY = topY + plotH.toPx()
                for (g in 0..3) {
                    val y = baseY - 4.dp.toPx() - (g / 3.0f) * (baseY - topY - 4.dp.toPx())
                    drawLine(linePaint, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f,
                        pathEffect = dashEffect)
                }
            }

            // 2) 圓角漸層 bar + 上方數值 + 底部 label
            Row(
                modifier = Modifier.fillMaxWidth().height(chartH),
                verticalAlignment = Alignment.Bottom
            ) {
                // Each value gets an equal-width column, bottom-aligned. Colors cycle through
                // eight entries, so the ninth bar (index 8) reuses blue500.
                bars.forEachIndexed { i, (label, v) ->
                    val frac = (v / max).toFloat()
                    val barColor = barColors[i % barColors.size]
                    // 漸層中段略透明
                    val midColor = barColor.copy(alpha = 0.85f)
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Bottom
                    ) {
                        // 數值標籤
                        Text(
                            text = money0(v),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = C.slate400,
                            maxLines = 1
                        )
                        // The bar below is frac times 80dp tall, so 0.25 gives 20dp, and it is
                        // never under 2dp, so zero values still show a sliver. Its gradient runs
                        // from full color to 0.85 alpha at 0.62 of the height and 0.72 alpha at
                        // the bottom.
                        Spacer(Modifier.height(2.dp))
                        // bar 本體，高度至少 2dp
                        Box(
                            modifier = Modifier.padding(horizontal = 2.dp)
                                .height((plotH.value * frac).dp.coerceAtLeast(2.dp))
                                .fillMaxWidth().clip(RoundedCornerShape(4.dp))
                                .background(
                                    Brush.verticalGradient(
                                        0f to barColor,
                                        0.62f to midColor,
                                        1f to barColor.copy(alpha = 0.72f)
                                    )
                                )
                        )
                        // label：只顯示 "M-D" 或 "YYYY-MM-DD" 形式，其餘留空
                        Text(
                            text = when {
                                // Only date-like labels are printed, such as "5-12" or a
                                // four-digit-year date. Labels of other shapes, such as two-digit
                                // hours from the today chart, are drawn as empty text.
                                label.matches(Regex("^\\d{1,2}-\\d{1,2}$")) -> label
                                label.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) -> label
                                else -> ""
                            },
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Black,
                            color = C.slate400,
                            maxLines = 1,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
            }
        }
    }
}

// AI 洞察由 /order/getAiInsightForStaff 生成；失敗（如數據不足 404）時 error 帶後端 msg
private object ApiService {
    /**
     * Returns true with the data object on success. On failure it returns false with an object
     * that carries "error" only when the call reported a non-empty message; otherwise the object
     * is empty and the dialog uses its own fallback text.
     */
    suspend fun fetchInsight(force: Boolean): Pair<Boolean, JsonObject> {
        var err = ""
        // force is sent as a request field, and the lambda stores any message the call reports
        // into err for the failure result.
        val d = Api.apiData("/order/getAiInsightForStaff", mapOf("force" to force)) { err = it }
        return if (d != null) true to d else false to JsonObject().apply { if (err.isNotEmpty()) addProperty("error", err) }
    }
}

/**
 * Shown at the top of the insight dialog after a warning sign.
 */
private const val AI_DISCLAIMER = "以下內容由 AI 根據本店銷售數據自動生成，或有偏差"

@Composable
private fun AiInsightDialog(onDismiss: () -> Unit) {
    // Set to "loading" until the request returns, then "ok" or "error". Any value other than those
    // two renders the report branch.
    val state = remember { mutableStateOf("loading") } // loading / ok / error
    val report = remember { mutableStateOf("") }
    val plan = remember { mutableStateOf("") }
    val errMsg = remember { mutableStateOf("") }
    // Keyed on Unit, so it runs once each time the dialog enters composition, always asking with
    // force = true. Removing the dialog cancels this coroutine.
    LaunchedEffect(Unit) {
        // The fetch runs on the IO dispatcher; the state is written back on the UI thread. r.first
        // marks success and r.second carries the JSON payload.
        val r = withContext(Dispatchers.IO) { ApiService.fetchInsight(true) }
        run {
            if (r.first) {
                // A missing report or plan becomes an empty string. An empty or blank plan hides
                // the 建議行動 heading and its text.
                report.value = r.second["report"]?.asString ?: ""
                plan.value = r.second["plan"]?.asString ?: ""
                state.value = "ok"
            } else {
                // Uses the server's error text when the failure object has one, otherwise a fixed
                // please-try-later message.
                errMsg.value = r.second["error"]?.asString ?: "暫無法完成分析，請稍後再試"
                state.value = "error"
            }
        }
    }
    // Dismissing only calls onDismiss. The caller's flag then removes the dialog together with its
    // remembered state.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth(0.92f).clip(RoundedCornerShape(16.dp))
                .background(C.white).border(2.dp, C.blue200, RoundedCornerShape(16.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AI 經營洞察（草案）", fontSize = 15.sp, fontWeight = FontWeight.Black, color = C.blue800)
                Spacer(Modifier.weight(1f))
                Text("關閉", fontSize = 12.sp, fontWeight = FontWeight.Black, color = C.slate400,
                    modifier = Modifier.clickable { onDismiss() })
            }
            Spacer(Modifier.height(8.dp))
            Text("⚠ $AI_DISCLAIMER", fontSize = 11.sp, fontWeight = FontWeight.Bold,
                color = C.slate400, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Box(modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(C.slate950).padding(12.dp)) {
                // "loading" shows a waiting line, "error" the message in rose, and any other state
                // the report followed by the plan.
                when (state.value) {
                    "loading" -> Text("⏳ 正在分析您的經營數據…", fontSize = 13.sp,
                        color = C.white, fontWeight = FontWeight.Bold)
                    "error" -> Text(errMsg.value, fontSize = 13.sp,
                        color = C.rose500, fontWeight = FontWeight.Bold)
                    else -> Column {
                        Text(report.value, fontSize = 13.sp, color = C.white)
                        if (plan.value.isNotBlank()) {
                            Spacer(Modifier.height(10.dp))
                            Text("建議行動", fontSize = 12.sp, fontWeight = FontWeight.Black, color = C.blue400)
                            Text(plan.value, fontSize = 13.sp, color = C.white)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("僅供店家參考，不涉營運決策判斷。", fontSize = 11.sp, color = C.slate500)
        }
    }
}
/**
 * Plain accessors over Compose state. Each one returns or assigns .value (intValue for the int
 * state) and has no other effect. loadSales reads through readRange, readInfo and readSummary and
 * sets the ready flag with writeFlag.
 */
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

// loadSales / select* 所用的 setter
private fun setTitle(state: MutableState<String>, value: String) { state.value = value }
/**
 * These write header texts, results and the status note straight into the caller's states, so any
 * composable reading those states recomposes. setRangeKey and setCategoryKey back the select
 * helpers.
 */
private fun setSubtitle(state: MutableState<String>, value: String) { state.value = value }
private fun setInfo(state: MutableState<JsonObject?>, value: JsonObject?) { state.value = value }
private fun setSummary(state: MutableState<JsonObject?>, value: JsonObject?) { state.value = value }
private fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
private fun setRangeKey(state: MutableState<String>, value: String) { state.value = value }
private fun setCategoryKey(state: MutableState<String>, value: String) { state.value = value }

/**
 * enableSales and disableSales below go through this pair.
 */
private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// 各 range 所需的 chart_range 數字、API date、以及標題×副標；未知 range 視作 30 天。
private fun rangeParams(state: MutableState<String>): Triple<Int, String, Pair<String, String>> {
    // The first value is sent as "range": 1 for today and yesterday, 2 for seven days, 3
    // otherwise. The date is ISO yyyy-MM-dd from the device clock, moved back one day only for
    // yesterday. The pair is the badge text, then the board title.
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
    // Header texts are written before any request. The badge and board title therefore switch as
    // soon as the range changes, while the old numbers stay until the responses arrive.
    val (chartRange, apiDate, header) = rangeParams(rangeKeyState)
    setTitle(titleState, header.first)
    setSubtitle(subtitleState, header.second)

    // channel is always 0; only range and date vary with the selected range.
    val payload = mapOf("range" to chartRange, "channel" to 0, "date" to apiDate)
    // 圖表 info
    val resInfo = Api.api("/order/getInfoForStatisticChartForStaff", payload)
    // Info counts only when the call returned Ok with code 200 and an "info" object. Otherwise
    // null is stored, which clears the previous range's data instead of keeping it.
    val infoOk = resInfo is ApiResult.Ok && resInfo.code == 200 &&
        resInfo.data?.getAsJsonObject("info") != null
    val info: JsonObject? = if (infoOk) resInfo.data!!.getAsJsonObject("info") else null
    setInfo(infoState, info)

    val todayLiveData: JsonObject?
    if (readRange(rangeKeyState) == "today") {
        // Fetched after the chart request has finished, not alongside it. The summary state is
        // written whether or not it succeeded.
        val resToday = Api.api("/order/getTodayLiveForStaff")
        todayLiveData = if (resToday is ApiResult.Ok && resToday.code == 200 &&
            resToday.data?.getAsJsonObject("info") != null
        ) resToday.data.getAsJsonObject("info") else null
        setSummary(summaryState, todayLiveData)
        // Warns only when both today requests failed and the load was automatic; a manual refresh
        // skips this toast.
        if (todayLiveData == null && !infoOk && !isManualRefresh) {
            ToastBus.show("今日實時數據載入失敗", "warn")
        }
    } else {
        // 非 today 不撈今日即時；失敗時 toast 提示。
        if (!infoOk && resInfo is ApiResult.Ok) {
            // Only an Ok result with a bad code or no info raises a toast, using the server
            // message or 報表載入失敗. Other ApiResult kinds get no toast here.
            val msg = resInfo.msg
            ToastBus.show(if (msg.isEmpty()) "報表載入失敗" else msg, "warn")
        }
        // Clearing the summary makes SalesScreen use liveData for its lists, cards and chart
        // whenever the range is not today.
        setSummary(summaryState, null)
    }

    // 說明列
    val curInfo = readInfo(infoState)
    // The note is built from the values just stored, so it follows the same null outcomes the
    // screen will show.
    val curSummary = readSummary(summaryState)
    val src = curInfo?.getAsJsonObject("source")
    val self = src?.getAsJsonObject("self")
    val staff = src?.getAsJsonObject("staff")
    if (readRange(rangeKeyState) == "today" && curSummary != null) {
        // Keeps characters 11 to 15 of updated_at when it has at least 16, so "YYYY-MM-DD
        // 13:45:20" becomes "13:45"; shorter strings are shown whole.
        val updated = str(curSummary, "updated_at").let { if (it.length >= 16) it.substring(11, 16) else it }
        setStatusText(statusTextState, "已完成 ${int(curSummary, "done_count")} 單 · 更新 $updated")
    } else if (curInfo != null) {
        // Today without a live summary also lands here and builds the channel note from the chart
        // info.
        val selfCnt = int(self, "count")
        val staffCnt = int(staff, "count")
        val selfRate = int(self, "rate")
        val staffRate = int(staff, "rate")
        val total = selfCnt + staffCnt
        // The self-service share is tested first. Rates 70/30 give the self-service note, 30/70
        // the staff note, and 50/50 the balanced note with the staff rate listed first. When
        // curInfo is null, neither branch runs and the previous status text stays.
        val note = when {
            total == 0 -> "本期無有效訂單數據。"
            selfRate >= 60 -> "自助下單佔比 ${selfRate}%，有效緩解櫃檯排隊壓力。"
            staffRate >= 60 -> "人工落單佔比 ${staffRate}%，可引導顧客使用手機 QR 自助下單。"
            else -> "人工與自助渠道分流均衡（${staffRate}% / ${selfRate}%）。"
        }
        setStatusText(statusTextState, note)
    }
    // Set after every attempt, success or failure; this is what moves SalesScreen past its loader.
    // The manual "數據已刷新" toast also fires whatever the outcome.
    writeFlag(loadingState, true)
    if (isManualRefresh) ToastBus.show("數據已刷新", "ok")
}

/**
 * Each select helper writes one fixed key. The range keys here are the ones rangeParams and the
 * SalesScreen chips use.
 */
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
    setRangeKey(state, "30days")
}

/**
 * These metric keys match SalesScreen's when, and "category" is also what its else branch draws.
 */
private fun selectFood(state: MutableState<String>) {
    setCategoryKey(state, "food")
}

private fun selectPayment(state: MutableState<String>) {
    setCategoryKey(state, "payment")
}

private fun selectCategory(state: MutableState<String>) {
    setCategoryKey(state, "category")
}

/**
 * Launches a manual loadSales in the given scope and returns at once. The job is not tied to the
 * range key, so it can run alongside a poll or effect load that writes the same states.
 */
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
    // The trailing true is loadSales' isManualRefresh, which chooses the refresh toast over the
    // today failure toast.
    coroutineScope.launch {
        loadSales(rangeKeyState, titleState, subtitleState, infoState, summaryState, statusTextState, loadingState, true)
    }
}

// SalesScreen / runSalesLoad 叫 load(...)、refresh(...)：即 loadSales（forceInsight = 手動刷新）/ launchSalesRefresh
suspend fun load(range: MutableState<String>, rangeBadge: MutableState<String>, boardTitle: MutableState<String>, chartData: MutableState<JsonObject?>,
    liveData: MutableState<JsonObject?>, insightText: MutableState<String>, ready: MutableState<Boolean>, forceInsight: Boolean) =
    loadSales(range, rangeBadge, boardTitle, chartData, liveData, insightText, ready, forceInsight)

/**
 * refresh is a reference to launchSalesRefresh, so SalesScreen's refresh(scope, …) call passes its
 * states in that function's parameter order.
 */
private val refresh = ::launchSalesRefresh

/**
 * Both helpers only set the given flag through writeEnabled, to true here and false below.
 */
private fun enableSales(state: MutableState<Boolean>) {
    writeEnabled(state, true)
}

private fun disableSales(state: MutableState<Boolean>) {
    writeEnabled(state, false)
}

/**
 * Renders an insight panel from states the caller owns. Loading takes precedence over an error,
 * and an error over insight text. Below comes an optional note and a retry button.
 */
@Composable
fun AiInsightDialogContent(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    insight: MutableState<String>,
    note: MutableState<String>,
    retry: MutableIntState,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // While loading, the loader and the waiting text replace both the error and the insight
        // text.
        if (isLoading(loading)) {
            LoadingBox()
            Text(
                text = "正在綜合今日實時＋昨日＋近 7 日經營數據…\nAI 生成約需 10–60 秒，請稍候（結果會緩存 30 分鐘）",
                modifier = Modifier.fillMaxWidth(),
                color = C.slate400,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        } else if (errorText(error) != null) {
            // errorText maps "" to null, so the !! here follows the null check just above.
            Text(
                text = errorText(error)!!,
                color = C.slate500,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(30.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            // An empty insight gives null and draws nothing. Otherwise the text is split on "\n"
            // and each line, blank ones included, gets its own padded row.
            insightText(insight)?.split("\n")?.forEach { line ->
                Row(
                    modifier = Modifier.padding(bottom = 10.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = line,
                        color = C.slate700,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // The note is drawn under whichever of the three states is shown, whenever it is
        // non-empty.
        if (noteText(note).isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = noteText(note),
                color = C.slate400,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(C.blue50)
                .border(1.dp, C.blue200, RoundedCornerShape(10.dp))
                .clickable {
                    // Adds one to the caller's counter, so taps give 1, 2, 3 and so on. This
                    // composable never reads the value back.
                    retry.intValue += 1
                }
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center,
        ) {
            Text("重新生成", color = C.blue700, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────

// Elements that are not plain strings fall back to their JSON text.
private fun strList(o: JsonObject?, key: String): List<String> {
    val arr = o?.get(key)
    if (arr == null || !arr.isJsonArray) return emptyList()
    return arr.asJsonArray.map {
        try {
            it.asString
        } catch (e: Exception) {
            it.toString()
        }
    }
}

// AiInsightDialogContent 的讀取：空字串視作沒有錯誤 / 洞察
private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
/**
 * ifEmpty maps only "" to null; a whitespace-only string is still returned as an error or insight.
 */
private fun errorText(state: MutableState<String>): String? = state.value.ifEmpty { null }
private fun insightText(state: MutableState<String>): String? = state.value.ifEmpty { null }
private fun noteText(state: MutableState<String>): String = state.value

/**
 * Each of these setters assigns one state value and does nothing else.
 */
private fun setSalesQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesDate(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesSummary(state: MutableState<JsonObject>, value: JsonObject) {
    state.value = value
}

private fun setSalesDetail(state: MutableState<JsonObject>, value: JsonObject) {
    state.value = value
}

private fun setSalesRegion(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSalesStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setMemoText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writes intValue directly, replacing the tab index with the given number.
 */
private fun setSalesTab(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * These assign insight, error and note text, which AiInsightDialogContent reads through
 * insightText, errorText and noteText.
 */
private fun setInsightValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setErrorValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNoteValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Assigns the counter outright, whereas the retry button adds one to it.
 */
private fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
