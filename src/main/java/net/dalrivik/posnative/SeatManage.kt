/*
 * Builds a staff screen of seat status from two server lists, the store's seats and today's
 * orders, plus two standalone dialogs for app information and version updates. SeatManageModal
 * loads both lists on entry and every 10 seconds. It reduces the orders to at most one per seat
 * name and maps each seat to a SeatInfo, which sets a tile's colour, its text and whether it can
 * be tapped. Tapping a tile whose order is done opens a confirmation; confirming runs clearSeat,
 * which marks that seat's done, uncleared orders as cleared one at a time, and then reloads.
 * seatManageModalLoad and the two setters do the same load and state writes against MutableState
 * holders passed in by the caller.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 距離建立時間（本地時間 "yyyy-MM-dd HH:mm"）的分鐘數；無法解析或為負時返回 0。 */
private fun minsSinceLocal(ts: String?): Int {
    // Needs at least "yyyy-MM-dd HH:mm" (16 chars); anything shorter counts as 0 minutes instead
    // of failing the parse.
    if (ts.isNullOrEmpty() || ts.length < 16) return 0
    return try {
        // Cutting to 16 chars drops any seconds or fraction, so a full "... HH:mm:ss" timestamp
        // still parses with this pattern.
        val d = LocalDateTime.parse(ts.substring(0, 16), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // toMinutes truncates, so an order 90 seconds old gives 1. A creation time ahead of the
        // device clock gives a negative value, which is clamped to 0.
        Duration.between(d, LocalDateTime.now()).toMinutes()
            .coerceAtLeast(0L).toInt()
    } catch (e: Exception) { 0 }
}

/**
 * 桌位管理：顯示空桌 / 就餐中 / 待清理（每 10 秒自動刷新）；待清理的桌位點擊後確認清桌。
 */
@Composable
fun SeatManageModal(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var seats by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var orders by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Holds the seat name currently being cleared; an empty string means none, and a tile shows
    // "處理中…" only while its name equals this.
    var saving by remember { mutableStateOf("") }   // 清桌中座位号
    var statusMsg by remember { mutableIntStateOf(0) }
    // Non-null while the clear-confirmation dialog is open; holds the tile that was tapped.
    var confirmClear by remember { mutableStateOf<SeatInfo?>(null) }

    // 讀取全部座位及今日訂單
    suspend fun load() {
        // If apiData yields null, the let is skipped and the previous seats stay on screen rather
        // than being emptied.
        Api.apiData("/store/getSeatListAllForStaff")?.let { d -> seats = JsonArr(d, "list").map { it.asJsonObject } }
        // The order query covers today only, by the device's local date, from 00:00:00 to
        // 23:59:59.
        val today = LocalDate.now().toString()
        // Only page 1 with up to 300 rows of type 1 is fetched, so seat status reflects at most
        // those 300 orders.
        Api.apiData("/order/getListForPageForStaff", mapOf("page" to 1, "rows" to 300, "type" to 1,
            "start_time" to "$today 00:00:00", "end_time" to "$today 23:59:59"))?.let { d ->
            orders = JsonArr(d, "list").map { it.asJsonObject }
        }
    }

    // 首次加载 + 每 10 秒轮询
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once while the modal is shown; isActive turns false and the
        // loop ends when the modal leaves composition.
        load()
        while (isActive) { delay(10_000); load() }
    }

    // Recomputed on every recomposition from the current seats and orders; nothing is cached
    // between polls.
    val seatList: List<SeatInfo> = run {
        val byNum = LinkedHashMap<String, JsonObject>()
        // Builds at most one order per seat name, in the order the server returned them.
        orders.forEach { o ->
            val seat = str(o, "number_seat")
            if (seat.isEmpty()) return@forEach
            // Orders already marked cleared no longer hold the seat, so a cleared seat goes back
            // to empty.
            if (int(o, "seat_cleared") == 1) return@forEach
            if (orderState(int(o,"status"), int(o,"status_make"), int(o,"is_pay_later"),
                    str(o,"paid_time").ifEmpty { null }, str(o,"cancel_reason").ifEmpty { null }).key == "cancelled") return@forEach
            // The first qualifying order for a seat is kept. A later one replaces it only if the
            // kept order is done and the later one is not: done A then in-progress B keeps B, and
            // done A then done B keeps A.
            val prev = byNum[seat]
            if (prev == null) byNum[seat] = o
            else {
                val ps = orderState(int(prev,"status"), int(prev,"status_make"), int(prev,"is_pay_later"),
                    str(prev,"paid_time").ifEmpty { null }, str(prev,"cancel_reason").ifEmpty { null })
                val cs = orderState(int(o,"status"), int(o,"status_make"), int(o,"is_pay_later"),
                    str(o,"paid_time").ifEmpty { null }, str(o,"cancel_reason").ifEmpty { null })
                if (ps.key == "done" && cs.key != "done") byNum[seat] = o  // 未完成的訂單優先於已完成的
            }
        }
        // Seats drive the grid, so an order whose seat name matches no seat is never shown.
        seats.map { s ->
            val seat = str(s, "name")
            val o = byNum[seat]
            // No qualifying order means an empty, non-clickable tile with no order number and 0
            // people.
            if (o == null) SeatInfo(seat, false, false, "", 0, 0, "空桌")
            else {
                val st = orderState(int(o,"status"), int(o,"status_make"), int(o,"is_pay_later"),
                    str(o,"paid_time").ifEmpty { null }, str(o,"cancel_reason").ifEmpty { null })
                // Only a done order makes the tile cleanable; any other non-cancelled state shows
                // as occupied (dining).
                val cleanable = st.key == "done"
                SeatInfo(seat, true, cleanable, str(o,"out_trade_no"), int(o,"number_people"),
                    minsSinceLocal(str(o,"create_time").ifEmpty { null }), st.label)
            }
        }.distinctBy { it.seat }   // 按座位名去重，避免 LazyGrid key 重複
    }
    // Cleanable seats are also occupied, so they are excluded here to keep the two header counts
    // apart.
    val occ = seatList.count { it.occupied && !it.cleanable }
    val needClear = seatList.count { it.cleanable }

    ModalShell(
        onDismiss = onClose, modifier = Modifier.fillMaxWidth(0.78f), headerBg = C.slate900,
        title = "桌位管理",
        subtitle = "就餐中 $occ 桌 · 待清理 $needClear 桌 · 每 10 秒自動刷新",
    ) {
        Column(
            modifier = Modifier.fillMaxSize().background(C.slate50),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top,
            ) {
                Legend(C.emerald500, "空桌"); Legend(C.red500, "就餐中")
                Legend(C.amber500, "待清理"); Spacer(Modifier.weight(1f))
                // Manual refresh runs in the composable's scope alongside the polling loop, so two
                // loads can overlap; the last one to finish sets the state.
                TextButton(onClick = { scope.launch { load() } }) { Text("刷新") }
            }
            LazyVerticalGrid(
                columns = GridCells.Adaptive(168.dp),
                modifier = Modifier.fillMaxSize().padding(12.dp, 0.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys are seat names, which is why seatList is de-duplicated by name above.
                items(seatList.size, key = { seatList[it].seat }) { idx ->
                    val s = seatList[idx]
                    // Colour precedence is cleanable (amber), then occupied (red), then empty
                    // (green); only amber tiles get a click handler.
                    Column(
                        modifier = Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(
                                if (s.cleanable) C.amber500
                                else if (s.occupied) C.red500
                                else C.emerald500
                            )
                            .then(
                                if (s.cleanable) Modifier.clickable {
                                    confirmClear = s   // 已收拾完畢 → 模態再確認（清桌恢復空桌）
                                } else Modifier
                            )
                            .padding(12.dp),
                        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                    ) {
                        Text(s.seat, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.height(4.dp))
                        // Occupied tiles show the order-state label and head count; empty tiles
                        // show only the available marker.
                        Text(if (s.occupied) "${s.stateLabel} · ${s.people}位" else "● 可用",
                            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        if (s.occupied) {
                            Spacer(Modifier.height(2.dp))
                            Text("單 ${s.otn}", color = Color.White.copy(0.85f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            // Minutes are hidden at 0, which also covers unparseable or missing
                            // creation times.
                            if (s.mins > 0) Text("${s.mins}分鐘", color = Color.White.copy(0.85f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        }
                        if (saving == s.seat) {
                            Spacer(Modifier.height(4.dp)); Text("處理中…", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }

    // The confirm action closes the dialog first, then clears the seat and reloads in sequence, so
    // the tiles update only after every clear call finishes.
    confirmClear?.let { s ->
        ConfirmDialog("標記清桌", "確定桌位「${s.seat}」已收拾完畢並釋放？\n關聯訂單：${s.otn}",
            { confirmClear = null; scope.launch { clearSeat(s.seat, s, orders) { saving = it }; load() } },
            { confirmClear = null })
    }
}

/**
 * Draws one legend entry: a small rounded colour swatch followed by its label.
 */
@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color, RoundedCornerShape(3.dp))); Spacer(Modifier.width(5.dp))
        Text(label, color = C.slate600, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 關於：版本、伺服器、門店與操作人。 */
@Composable
fun AboutDialog(storeName: String, onClose: () -> Unit) {
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("關閉") } },
        title = { Text("關於") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("想點就點 原生收銀終端", fontSize = 15.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(8.dp))
                Text("版本：v${AppVer.NAME}（build ${AppVer.CODE}）", fontSize = 13.sp)
                Text("伺服器：${Server.base}", fontSize = 13.sp)
                Text("門店：$storeName", fontSize = 13.sp)
                // An empty staff name is shown as a dash.
                Text("操作人：${AppState.staffName.ifEmpty { "—" }}", fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Text("© Example Software Co.", color = C.slate500, fontSize = 11.sp)
            }
        })
}

/** 版本更新提示：強制更新時對話框無法關閉，只能下載安裝。 */
@Composable
fun UpdateDialog(u: UpdateInfo, onDismiss: () -> Unit, onDownload: () -> Unit) {
    // In the forced branch, onDismissRequest does nothing and there is no dismiss button, so
    // outside taps and back cannot close it; only the download action remains.
    if (u.forceUpdate) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = onDownload) { Text("下載並安裝", color = C.red500, fontWeight = FontWeight.Black) } },
            title = { Text("需要更新", color = C.red500, fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("当前版本 v${AppVer.NAME} 已不再支持，請立即更新至 v${u.version} 後继续使用。", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    if (u.notes.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp)); Text("更新內容：", fontSize = 12.sp, fontWeight = FontWeight.Black)
                        Text(u.notes, color = C.slate600, fontSize = 12.sp, textAlign = TextAlign.Start)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("請點擊下方按鈕下載安裝，完成後重新開啟應用。", color = C.slate500, fontSize = 12.sp)
                }
            },
            shape = RoundedCornerShape(20.dp),
        )
    } else {
        // The optional update can be dismissed by the "稍後" button or by tapping outside, both
        // calling onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("發現新版本 v${u.version}", color = C.blue600, fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("當前版本 v${AppVer.NAME}，建議更新後使用。", fontSize = 13.sp)
                    if (u.notes.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp)); Text("更新內容：", fontSize = 12.sp, fontWeight = FontWeight.Black)
                        Text(u.notes, color = C.slate600, fontSize = 12.sp, textAlign = TextAlign.Start)
                    }
                }
            },
            confirmButton = { TextButton(onClick = onDownload) { Text("下載更新", fontWeight = FontWeight.Black) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("稍後") } },
        )
    }
}

/**
 * 清桌：該桌位所有已完成、未清桌的訂單逐一標記清桌（s.otn 為格上顯示的那張），
 * 否則清掉一張後同桌另一張已完成的訂單會令桌位仍顯示待清理。onBusy 標示處理中的座位。
 */
suspend fun clearSeat(seat: String, s: SeatInfo, orders: List<JsonObject>, onBusy: (String) -> Unit) {
    // Puts the tile's order number first, then adds every other order on the same seat that is not
    // cleared and is done. distinct drops the repeat, so a seat with displayed order X and another
    // done order Y gives [X, Y].
    val otns = (listOf(s.otn) + orders.filter { o ->
        str(o, "number_seat") == seat && int(o, "seat_cleared") != 1 &&
            orderState(int(o,"status"), int(o,"status_make"), int(o,"is_pay_later"),
                str(o,"paid_time").ifEmpty { null }, str(o,"cancel_reason").ifEmpty { null }).key == "done"
    }.map { str(it, "out_trade_no") }).distinct()
    // Marks the seat busy for the whole loop so its tile shows the processing text until every
    // call returns.
    onBusy(seat)
    var fail = ""
    // Calls run one at a time in list order; the first failure stops the loop, so later orders
    // stay uncleared.
    for (otn in otns) {
        val r = Api.api("/order/postModifyForSeatClearedForStaff", mapOf("out_trade_no" to otn))
        // Only an Ok result with code 200 counts as success. An Ok with another code uses its msg;
        // a non-Ok result or an empty msg falls back to "接口異常".
        if (r !is ApiResult.Ok || r.code != 200) { fail = (if (r is ApiResult.Ok) r.msg else "").ifEmpty { "接口異常" }; break }
    }
    // Clears the busy mark on both success and failure before the toast is shown.
    onBusy("")
    if (fail.isEmpty()) ToastBus.show("桌位 $seat 已清桌釋放", "ok") else ToastBus.show("清桌失敗：$fail")
}

/** 讀取全部座位及今日堂食訂單，寫入兩個狀態（與 SeatManageModal 的 load 相同）。 */
suspend fun seatManageModalLoad(seats: MutableState<List<JsonObject>>, orders: MutableState<List<JsonObject>>) {
    // Same requests and null handling as load inside SeatManageModal, but it writes to holders
    // owned by the caller.
    Api.apiData("/store/getSeatListAllForStaff")?.let { d -> seats.value = JsonArr(d, "list").map { it.asJsonObject } }
    val today = LocalDate.now().toString()
    Api.apiData("/order/getListForPageForStaff", mapOf("page" to 1, "rows" to 300, "type" to 1,
        "start_time" to "$today 00:00:00", "end_time" to "$today 23:59:59"))?.let { d ->
        orders.value = JsonArr(d, "list").map { it.asJsonObject }
    }
}

/**
 * Both setters only assign the given value to the holder passed in; the caller owns the state.
 */
fun seatManageModalSetBusySeat(busySeat: MutableState<String>, seat: String) { busySeat.value = seat }
fun seatManageModalSetConfirmClear(confirmClear: MutableState<SeatInfo?>, si: SeatInfo) { confirmClear.value = si }
