/*
 * Shows today's orders in a filterable, paged list next to a detail pane with actions for the
 * selected order. All state is created once in OrdersScreen and passed as MutableState arguments
 * to top-level suspend helpers, which the buttons run in the screen's coroutine scope. Each
 * successful server change ends with reloadAll, which refetches the first page and swaps the
 * selected order for its fresh copy so the detail pane reflects the new status. A local list of
 * item ids marked as served bridges the gap until the server data shows them, and is cleared
 * whenever the selection changes or the order is cancelled. Dialogs for payment, refund, cancel,
 * trash and log are driven by their own flags or nullable state below the main layout.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Page size for every list request. The load-more row stays visible while fewer orders are loaded
 * than the server's count.
 */
private const val ORDER_ROWS = 20
// 同一訂單兩次列印最短間隔（毫秒）
private const val PRINT_COOLDOWN_MS = 10_000L
/**
 * An empty value means no filter. orderListParams turns "" into null via toIntOrNull and "1" into
 * 1.
 */
private val TYPE_FILTERS = listOf("" to "全部", "1" to "堂食", "2" to "自取")
// 標籤避開 orderState 的狀態文字，篩選鈕不會與訂單上的狀態混淆
private val STATUS_FILTERS = listOf("" to "全部狀態", "0" to "未收款", "11,21" to "製作中", "22" to "未取餐", "12,23" to "完成")
/**
 * Payment method codes, shown through payMethodName. chunked(3) lays the six codes out as two rows
 * of three chips in the payment dialog.
 */
private val PAY_METHODS = listOf("91", "92", "93", "94", "95", "96")

/** 今日起訖時間（本地 "yyyy-MM-dd HH:mm:ss"）。 */
fun todayRange(): Pair<String, String> {
    // LocalDate.now uses the device's default time zone and prints as yyyy-MM-dd, so the pair
    // spans the whole local day from 00:00:00 to 23:59:59.
    val today = LocalDate.now().toString()
    return "$today 00:00:00" to "$today 23:59:59"
}

fun selectedOrder(selected: MutableState<JsonObject?>): JsonObject? = selected.value

/**
 * An Ok result with a non-200 code carries the server's message, and only an empty message falls
 * back to the generic text. Any other result always gets the generic text.
 */
private fun failMsg(r: ApiResult) = if (r is ApiResult.Ok) r.msg.ifEmpty { "接口異常" } else "接口異常"

/**
 * Status values such as "11,21" are sent as the raw comma-joined string, while the type filter is
 * converted to an Int.
 */
private fun orderListParams(typeF: String, statusF: String, page: Int): Map<String, Any?> {
    val (start, end) = todayRange()
    // 空篩選送 null，Gson 不輸出該欄
    return mapOf("page" to page, "rows" to ORDER_ROWS, "type" to typeF.toIntOrNull(),
        "status" to statusF.ifEmpty { null }, "start_time" to start, "end_time" to end)
}

/** 重載第一頁；已選訂單換成新資料。cancelledCount 為 null 時不重算廢單數。 */
suspend fun reloadAll(
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    selected: MutableState<JsonObject?>,
    ready: MutableState<Boolean>,
    cancelledCount: MutableIntState? = null,
) {
    // On failure the error callback shows a toast and the block is skipped, so the current list,
    // count and page stay as they were.
    Api.apiData("/order/getListForPageForStaff", orderListParams(typeF.value, statusF.value, 1)) { ToastBus.show(it) }?.let { d ->
        orders.value = d.JsonArr("list").map { it.asJsonObject }
        count.intValue = d.int("count")
        page.intValue = 1
        // If the selected order is in the fresh first page it is replaced by the new object. If it
        // is not, because it was filtered out or sits on a later page, the old object is kept as
        // is.
        selected.value = selected.value?.let { s ->
            orders.value.firstOrNull { it.str("out_trade_no") == s.str("out_trade_no") } ?: s
        }
    }
    // Set even when the request failed, so the loading box gives way to the list or the empty
    // message.
    ready.value = true
    // Only passed on the first load, after filter changes and after a cancel. A single-row query
    // with status 42 is enough because only the count field is read, and a failure here leaves the
    // counter unchanged without a toast.
    if (cancelledCount != null) {
        val (start, end) = todayRange()
        Api.apiData("/order/getListForPageForStaff", mapOf(
            "status" to "42", "page" to 1, "rows" to 1, "start_time" to start, "end_time" to end
        ))?.let { cancelledCount.intValue = it.int("count") }
    }
}

/** 接續載入下一頁（接收者為頁碼）。 */
suspend fun MutableIntState.loadMore(
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    orders: MutableState<List<JsonObject>>,
) {
    // Asks for the page after the current one. A failed request returns before the counter moves,
    // so pressing again retries the same page.
    val d = Api.apiData("/order/getListForPageForStaff", orderListParams(typeF.value, statusF.value, intValue + 1)) { ToastBus.show(it) } ?: return
    orders.value = orders.value + d.JsonArr("list").map { it.asJsonObject }
    intValue += 1
}

/** 選取訂單；出餐標記只對當前訂單，換單即清空。 */
fun SnapshotStateList<Long>.pick(selected: MutableState<JsonObject?>, o: JsonObject) {
    // The served marks belong to the previous order, so they are cleared before the new one is
    // shown.
    clear()
    selected.value = o
}

/** 整單出餐。 */
suspend fun SnapshotStateList<Long>.processAll(
    selected: MutableState<JsonObject?>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
) {
    // Does nothing when no order is selected.
    val o = selected.value ?: return
    val r = Api.api("/order/postModifyForMakeForStaff", mapOf("out_trade_no" to o.str("out_trade_no")))
    if (r is ApiResult.Ok && r.code == 200) {
        // Every item id is marked locally, so the rows show as served even if the reload fails or
        // has not yet returned.
        addAll(o.JsonArr("items").map { it.asJsonObject.int("order_item_id").toLong() })
        ToastBus.show("整單已出餐 #${o.str("sequence")}", "ok")
        // No cancelledCount is passed, so the cancelled counter is not requeried after serving.
        reloadAll(typeF, statusF, count, orders, page, selected, ready)
    } else ToastBus.show("出餐失敗：" + failMsg(r))
}

/** 單道菜出餐。 */
suspend fun SnapshotStateList<Long>.processItem(
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    selected: MutableState<JsonObject?>,
    ready: MutableState<Boolean>,
    id: Long,
) {
    // Succeeds only on an Ok result with code 200. The id is then marked locally before the
    // reload.
    val r = Api.api("/order/postModifyForItemMakeForStaff", mapOf("order_item_id" to id))
    if (r is ApiResult.Ok && r.code == 200) {
        add(id)
        ToastBus.show("已標記出餐", "ok")
        reloadAll(typeF, statusF, count, orders, page, selected, ready)
    } else ToastBus.show("出餐失敗：" + failMsg(r))
}

/** 取消訂單（轉入廢單）；原因空白不送出。 */
suspend fun SnapshotStateList<Long>.doCancel(
    selected: MutableState<JsonObject?>,
    showCancel: MutableState<Boolean>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
    cancelledCount: MutableIntState,
    reason: String,
) {
    // Checked before anything else, so a blank reason leaves the dialog open and sends nothing.
    if (reason.isBlank()) { ToastBus.show("請填寫取消原因", "warn"); return }
    val o = selected.value ?: return
    val r = Api.api("/order/postModifyForCancelForStaff",
        mapOf("out_trade_no" to o.str("out_trade_no"), "cancel_reason" to reason))
    if (r is ApiResult.Ok && r.code == 200) {
        // The dialog is closed, the marks cleared and the selection set to null before the reload.
        // Because the selection is already null, reloadAll keeps it null instead of restoring the
        // cancelled order.
        showCancel.value = false
        clear()
        selected.value = null
        ToastBus.show("已取消訂單 #${o.str("sequence")}", "ok")
        // cancelledCount is passed here so the cancelled-order counter in the header line is
        // requeried.
        reloadAll(typeF, statusF, count, orders, page, selected, ready, cancelledCount)
    } else ToastBus.show("取消失敗：" + failMsg(r))
}

/** 自取單完成取餐（僅 wait_pickup）。 */
suspend fun completePickup(
    selected: MutableState<JsonObject?>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
) {
    // Works on whatever order is selected. The screen shows the button only for the wait_pickup
    // state.
    val o = selected.value ?: return
    val r = Api.api("/order/postModifyForPickupForStaff", mapOf("out_trade_no" to o.str("out_trade_no")))
    if (r is ApiResult.Ok && r.code == 200) {
        ToastBus.show("已完成取餐 #${o.str("sequence")}", "ok")
        reloadAll(typeF, statusF, count, orders, page, selected, ready)
    } else ToastBus.show("取餐失敗：" + failMsg(r))
}

/** 列印；同一單冷卻期內再按即拒絕。 */
fun printOrder(
    scope: CoroutineScope,
    selected: MutableState<JsonObject?>,
    printCooldownAt: MutableState<Map<String, Long>>,
) {
    // The cooldown is tracked per out_trade_no, so printing one order never blocks another.
    val otn = selected.value?.str("out_trade_no") ?: return
    val last = printCooldownAt.value[otn]
    // Example: printed at time t. A press at t + 4000 ms is refused because 4000 < 10000, and from
    // t + 10000 ms printing is allowed again.
    if (last != null && System.currentTimeMillis() - last < PRINT_COOLDOWN_MS) {
        ToastBus.show("剛已列印，請稍後再試", "warn"); return
    }
    // The check above runs at once, but the request runs in the given scope. The timestamp is
    // stored only after a 200 reply, so a failed print starts no cooldown.
    scope.launch {
        val r = Api.api("/order/postPrintForStaff", mapOf("out_trade_no" to otn))
        if (r is ApiResult.Ok && r.code == 200) {
            // A new map is assigned rather than changing the old one, so the state object sees a
            // new value.
            printCooldownAt.value = printCooldownAt.value + (otn to System.currentTimeMillis())
            ToastBus.show("已發送列印", "ok")
        } else ToastBus.show("列印失敗：" + failMsg(r))
    }
}

/** 打開訂單日誌並載入。 */
suspend fun openLog(
    selected: MutableState<JsonObject?>,
    showLog: MutableState<Boolean>,
    logLoading: MutableState<Boolean>,
    logList: MutableState<List<JsonObject>>,
) {
    val o = selected.value ?: return
    // The old log is cleared and the loading flag raised before the dialog opens, so the dialog
    // shows the spinner rather than another order's entries.
    logList.value = emptyList()
    logLoading.value = true
    showLog.value = true
    // A failed or empty reply becomes an empty list, which the dialog shows as its no-log message.
    logList.value = Api.apiData("/order/getLogListForStaff", mapOf("out_trade_no" to o.str("out_trade_no")))
        ?.JsonArr("list")?.map { it.asJsonObject } ?: emptyList()
    logLoading.value = false
}

/**
 * The else branch covers done and any unrecognised key, all shown in the success colour.
 */
private fun stateColor(key: String): Color = when (key) {
    "pending" -> Semantic.warning
    "making" -> Semantic.primary
    "wait_pickup" -> Semantic.info
    "cancelled" -> Semantic.danger
    else -> Semantic.success
}

private fun stateOf(o: JsonObject) =
    orderState(o.int("status"), o.int("status_make"), o.int("is_pay_later"), o.str("paid_time"), o.str("cancel_reason"))

/**
 * Only type 1 is dine-in. Any other type value is labelled as a pickup order.
 */
private fun typeLabel(o: JsonObject) =
    if (o.int("type") == 1) "堂食 · 桌 ${o.str("number_seat")} · ${o.int("number_people")}位" else "自取單"

/** 訂單列表卡片。 */
@Composable
fun OrderCard(o: JsonObject, selected: Boolean, onClick: () -> Unit) {
    val st = stateOf(o)
    Column(
        Modifier.fillMaxWidth().clip(Rds.card)
            .background(if (selected) Semantic.primaryLight else Semantic.neutralSurface)
            .border(Dim.borderWidth, if (selected) Semantic.primary else Semantic.neutralBorder, Rds.card)
            .clickable { onClick() }.padding(Sp.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${o.str("sequence")}", color = Semantic.neutralText, style = Typ.headline)
            Spacer(Modifier.width(Sp.sm))
            Text(typeLabel(o), color = Semantic.neutralTextSecondary, style = Typ.caption, modifier = Modifier.weight(1f))
            Text(st.label, color = stateColor(st.key), style = Typ.body)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // For a create_time in the form yyyy-MM-dd HH:mm:ss, dropping 11 characters and taking
            // 5 leaves HH:mm, so 14:30:12 shows as 14:30.
            Text(o.str("create_time").drop(11).take(5) + " · ${o.JsonArr("items").size()} 項",
                color = Semantic.neutralTextMuted, style = Typ.caption, modifier = Modifier.weight(1f))
            Text("$" + money(o.num("total_amount")), color = Semantic.neutralText, style = Typ.title)
        }
    }
}

/** 訂單：今日列表（類型/狀態篩選、分頁）+ 明細與操作。 */
@Composable
fun OrdersScreen(session: Int) {
    // Every piece of screen state is remembered here and handed to the helpers above, so it
    // survives recomposition but not leaving the screen.
    val scope = rememberCoroutineScope()
    val typeF = remember { mutableStateOf("") }
    val statusF = remember { mutableStateOf("") }
    val count = remember { mutableIntStateOf(0) }
    val orders = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val page = remember { mutableIntStateOf(1) }
    val ready = remember { mutableStateOf(false) }
    val cancelledCount = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    // Ids of items marked as served in this session, read by the item rows and the serve buttons.
    val processed = remember { mutableStateListOf<Long>() }
    // Last successful print time per out_trade_no, used by the print cooldown.
    val printCooldownAt = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val showPay = remember { mutableStateOf(false) }
    // Passed to confirmPayment and used to disable the confirm button while it is true.
    val payCommitting = remember { mutableStateOf(false) }
    val showCancel = remember { mutableStateOf(false) }
    val refundLine = remember { mutableStateOf<JsonObject?>(null) }
    val showTrash = remember { mutableStateOf(false) }
    val trashList = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val showLog = remember { mutableStateOf(false) }
    val logLoading = remember { mutableStateOf(false) }
    val logList = remember { mutableStateOf<List<JsonObject>>(emptyList()) }

    // Keyed on session and both filter values, so a chip tap or a new session cancels any reload
    // in flight and starts a fresh one. These launches also requery the cancelled count.
    LaunchedEffect(session, typeF.value, statusF.value) {
        reloadAll(typeF, statusF, count, orders, page, selected, ready, cancelledCount)
    }

    Row(Modifier.fillMaxSize().padding(10.dp)) {
        // ===== 左：篩選 + 列表 =====
        Column(Modifier.weight(0.5f).fillMaxHeight().padding(end = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
                // Tapping a chip only changes typeF, and the effect above then performs the
                // reload.
                TYPE_FILTERS.forEach { (v, label) -> AppChip(label, typeF.value == v) { typeF.value = v } }
                Spacer(Modifier.weight(1f))
                AppButton("廢單", { scope.launch { loadTrashList(trashList, showTrash) } }, variant = ButtonVariant.OutlineDanger)
            }
            Spacer(Modifier.height(Sp.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
                STATUS_FILTERS.forEach { (v, label) -> AppChip(label, statusF.value == v) { statusF.value = v } }
            }
            Spacer(Modifier.height(Sp.sm))
            // count is the server total for today under the current filters, while the loaded
            // figure grows with load more.
            Text("今日 ${count.intValue} 單 · 已載入 ${orders.value.size} · 已廢 ${cancelledCount.intValue} 單",
                color = Semantic.neutralTextSecondary, style = Typ.caption)
            Spacer(Modifier.height(Sp.xs))
            val list = orders.value
            // ready only becomes true after the first reload and is never reset here, so later
            // reloads keep the current list on screen instead of the loading box.
            when {
                !ready.value -> LoadingBox()
                list.isEmpty() -> EmptyBox("今日暫無訂單")
                else -> LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    val content = OrderItemContent(list, selected, processed)
                    items(list.size, contentType = OrdersItemContentType({ "order" }, list)) { content(this, it) }
                    // The extra row is added only while fewer orders are loaded than count
                    // reports.
                    if (list.size < count.intValue) item {
                        AppButton("載入更多", { scope.launch { page.loadMoreOrders(typeF, statusF, orders) } },
                            Modifier.fillMaxWidth(), variant = ButtonVariant.Outline)
                    }
                }
            }
        }
        // ===== 右：明細 =====
        Column(
            Modifier.weight(0.5f).fillMaxHeight().padding(start = 6.dp).clip(Rds.card)
                .background(Semantic.neutralSurface).border(Dim.borderWidth, Semantic.neutralBorder, Rds.card).padding(Sp.md),
        ) {
            // The detail pane reads the selection on every recomposition, so a reload that swaps
            // the object refreshes it.
            val o = selectedOrder(selected)
            if (o == null) EmptyBox("點選左側訂單查看明細") else {
                val st = stateOf(o)
                // A cancelled order hides the serve, refund, payment, all-served and cancel
                // actions, but still allows printing and the log.
                val cancelled = st.key == "cancelled"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("訂單 #${o.str("sequence")}", color = Semantic.neutralText, style = Typ.display, modifier = Modifier.weight(1f))
                    Text(st.label, color = stateColor(st.key), style = Typ.section)
                }
                Text("${typeLabel(o)} · ${o.str("create_time")} · ${o.str("staff_name")}", color = Semantic.neutralTextSecondary, style = Typ.caption)
                Text(o.str("out_trade_no"), color = Semantic.neutralTextMuted, style = Typ.micro)
                if (cancelled) Text("取消原因：${o.str("cancel_reason")}", color = Semantic.danger, style = Typ.body)
                Spacer(Modifier.height(Sp.sm))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
                    o.JsonArr("items").map { it.asJsonObject }.forEach { line ->
                        val id = line.int("order_item_id").toLong()
                        // Portions still refundable. Example: 3 ordered and 1 refunded leave 2,
                        // and the refund button is shown only while this is above zero.
                        val left = line.int("quantity") - line.int("refund_quantity")
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
                            Column(Modifier.weight(1f)) {
                                Text("${line.str("name")} × ${line.int("quantity")}", color = Semantic.neutralText, style = Typ.body)
                                if (line.str("spec").isNotEmpty()) Text(line.str("spec"), color = Semantic.neutralTextSecondary, style = Typ.caption)
                                if (line.int("refund_quantity") > 0) Text("已退 ${line.int("refund_quantity")} 份", color = Semantic.danger, style = Typ.caption)
                            }
                            Text("$" + money(line.num("amount")), color = Semantic.neutralText, style = Typ.body)
                            if (!cancelled) {
                                // A row counts as served when the server reports status_make 12 or
                                // when its id was marked locally.
                                if (line.int("status_make") == 12 || id in processed) Text("已出餐", color = Semantic.success, style = Typ.caption)
                                else AppButton("出餐", { scope.launch {
                                    processed.processOrderItem(typeF, statusF, count, orders, page, selected, ready, id)
                                } }, variant = ButtonVariant.Success)
                                if (left > 0) AppButton("退菜", { refundLine.value = line }, variant = ButtonVariant.OutlineDanger)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(Sp.sm))
                Text("小計 $${money(o.num("subtotal_amount"))} · 茶位 $${money(o.num("cover_amount"))} · 服務費 $${money(o.num("service_amount"))} · 折扣 $${money(o.num("discount_amount"))}",
                    color = Semantic.neutralTextSecondary, style = Typ.caption)
                Text("合計 $${money(o.num("total_amount"))}", color = Semantic.neutralText, style = Typ.headline)
                // A non-empty paid_time is the sign of payment here, and it also hides the payment
                // button below.
                if (o.str("paid_time").isNotEmpty()) Text("已收 $${money(o.num("paid_amount"))} · ${payMethodName(o.str("payment_method"))} · ${o.str("paid_time")}",
                    color = Semantic.success, style = Typ.caption)
                Spacer(Modifier.height(Sp.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
                    if (!cancelled && o.str("paid_time").isEmpty()) AppButton("收款", { showPay.value = true }, Modifier.weight(1f), ButtonVariant.Success)
                    AppButton("列印", { scope.launch { runPrintOrder(scope, selected, printCooldownAt) } }, Modifier.weight(1f), ButtonVariant.Outline)
                    // Hidden once the whole order reports status_make 12.
                    if (!cancelled && o.int("status_make") != 12) AppButton("全部出餐", { scope.launch {
                        processed.processAllOrders(selected, typeF, statusF, count, orders, page, ready)
                    } }, Modifier.weight(1f), ButtonVariant.Primary)
                }
                Spacer(Modifier.height(Sp.xs))
                Row(horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
                    // Pickup completion is offered only in the wait_pickup state.
                    if (st.key == "wait_pickup") AppButton("完成取餐", { scope.launch {
                        runCompletePickup(selected, typeF, statusF, count, orders, page, ready)
                    } }, Modifier.weight(1f), ButtonVariant.Info)
                    if (!cancelled) AppButton("取消訂單", { showCancel.value = true }, Modifier.weight(1f), ButtonVariant.OutlineDanger)
                    AppButton("日誌", { scope.launch { openLogJob(selected, showLog, logLoading, logList) } }, Modifier.weight(1f), ButtonVariant.Outline)
                }
            }
        }
    }

    // 收款：方式、金額（留空即全數）、是否列印
    if (showPay.value) selectedOrder(selected)?.let { o ->
        val method = remember { mutableStateOf("91") }
        val amount = remember { mutableStateOf("") }
        val withPrint = remember { mutableStateOf(true) }
        ModalShell(
            onDismiss = { showPay.value = false }, modifier = Modifier.fillMaxWidth(0.6f),
            title = "收款 #${o.str("sequence")}", subtitle = "應收 $${money(o.num("total_amount"))}",
            footer = {
                AppButton("確認收款", { scope.launch {
                    // A blank or non-numeric amount is passed as 0.0.
                    confirmPayment(o, method.value, amount.value.toDoubleOrNull() ?: 0.0, withPrint.value, payCommitting,
                        printCooldownAt, showPay, selected, typeF, statusF, count, orders, page, ready, cancelledCount)
                } }, Modifier.fillMaxWidth().padding(Sp.md), ButtonVariant.Success, enabled = !payCommitting.value)
            },
        ) {
            Column(Modifier.padding(Sp.lg), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
                // Two rows of three method chips, and the selected method is the one whose code
                // matches method.
                PAY_METHODS.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
                        row.forEach { c -> AppChip(payMethodName(c), method.value == c, Modifier.weight(1f)) { method.value = c } }
                    }
                }
                SearchField(amount.value, { amount.value = it }, placeholder = "實收金額（留空即全數）")
                AppChip("同時列印收據", withPrint.value) { withPrint.value = !withPrint.value }
            }
        }
    }

    // 退菜：份數 1..未退份數 + 原因
    refundLine.value?.let { line ->
        val left = line.int("quantity") - line.int("refund_quantity")
        // Keyed on the line, so opening the refund dialog for another item resets the count to 1
        // and clears the reason.
        val qty = remember(line) { mutableIntStateOf(1) }
        val reason = remember(line) { mutableStateOf("") }
        ModalShell(
            onDismiss = { refundLine.value = null }, modifier = Modifier.fillMaxWidth(0.6f),
            title = "退菜：${line.str("name")}", subtitle = "可退 $left 份",
            footer = {
                AppButton("確認退菜", { scope.launch {
                    // The reason is trimmed before sending. Afterwards the dialog closes only if
                    // the selection has become null, so it stays open when the selection is still
                    // set.
                    refundItem(line, qty.intValue, reason.value.trim(), selected, typeF, statusF, count, orders, page, ready, cancelledCount)
                    // 成功時 refundItem 已清空選取
                    if (selected.value == null) refundLine.value = null
                } }, Modifier.fillMaxWidth().padding(Sp.md), ButtonVariant.Danger)
            },
        ) {
            Column(Modifier.padding(Sp.lg), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Sp.md)) {
                    // The count is kept between 1 and the refundable portions. With 2 left, the
                    // plus button stops at 2 and the minus button at 1.
                    AppButton("-", { if (qty.intValue > 1) qty.intValue-- }, variant = ButtonVariant.Outline)
                    Text("退 ${qty.intValue} 份", color = Semantic.neutralText, style = Typ.section)
                    AppButton("+", { if (qty.intValue < left) qty.intValue++ }, variant = ButtonVariant.Outline)
                }
                SearchField(reason.value, { reason.value = it }, placeholder = "退菜原因")
            }
        }
    }

    // 取消訂單：原因必填
    if (showCancel.value) selectedOrder(selected)?.let { o ->
        val reason = remember { mutableStateOf("") }
        ModalShell(
            onDismiss = { showCancel.value = false }, modifier = Modifier.fillMaxWidth(0.6f),
            title = "取消訂單 #${o.str("sequence")}", subtitle = "取消後轉入廢單",
            footer = {
                AppButton("確認取消", { scope.launch {
                    // The reason text state is the receiver, and the selection, flags and counters
                    // are passed along with it.
                    reason.cancelWithReason(processed, selected, showCancel, typeF, statusF, count, orders, page, ready, cancelledCount)
                } }, Modifier.fillMaxWidth().padding(Sp.md), ButtonVariant.Danger)
            },
        ) {
            Column(Modifier.padding(Sp.lg)) {
                SearchField(reason.value, { reason.value = it }, placeholder = "取消原因（必填）")
            }
        }
    }

    // 今日廢單
    if (showTrash.value) ModalShell(
        onDismiss = { showTrash.value = false }, modifier = Modifier.fillMaxWidth(0.7f),
        title = "今日廢單", subtitle = "共 ${trashList.value.size} 單",
    ) {
        // The trash list is read from state, so the dialog shows whatever was last loaded for it.
        val tl = trashList.value
        if (tl.isEmpty()) EmptyBox("今日沒有廢單")
        else LazyColumn(Modifier.padding(Sp.md), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
            items(tl.size) { i ->
                val t = tl[i]
                Column {
                    Row {
                        Text("#${t.str("sequence")} · ${t.str("create_time")}", color = Semantic.neutralText, style = Typ.body, modifier = Modifier.weight(1f))
                        Text("$" + money(t.num("total_amount")), color = Semantic.neutralText, style = Typ.body)
                    }
                    Text("原因：${t.str("cancel_reason")}", color = Semantic.danger, style = Typ.caption)
                }
            }
        }
    }

    // 訂單日誌
    if (showLog.value) ModalShell(
        onDismiss = { showLog.value = false }, modifier = Modifier.fillMaxWidth(0.7f),
        title = "訂單日誌", subtitle = selectedOrder(selected)?.str("out_trade_no"),
    ) {
        // The loading flag is checked before the list, so a spinner shows while openLog is still
        // waiting, even though the list is already empty.
        val ll = logList.value
        when {
            logLoading.value -> LoadingBox()
            ll.isEmpty() -> EmptyBox("暫無日誌")
            else -> LazyColumn(Modifier.padding(Sp.md), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
                items(ll.size) { i ->
                    Column {
                        Text("${ll[i].str("create_time")} · ${ll[i].str("staff_name")}", color = Semantic.neutralTextSecondary, style = Typ.caption)
                        Text(ll[i].str("content"), color = Semantic.neutralText, style = Typ.body)
                    }
                }
            }
        }
    }
}
