/*
 * Large-font login: the store's staff roster loads once, a name is picked in the grid, a PIN is
 * typed on the on-screen keypad, and doLogin posts the store, staff id and PIN. The grid cell
 * receives sel, selName, pin and err, so picking in the grid and the keypad share one state. busy
 * blocks a second submit until the reply arrives. On success staffName is cleared and onSuccess
 * runs.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * 大字模式登入：揀員工（門店名冊）→ PIN 鍵盤 → /login/postLoginByPinForStaff。
 * 門店來自登出後仍保留的快取；onUseStandard 轉去標準登入。
 */
@Composable
fun ElderlyLoginScreen(onSuccess: () -> Unit, onUseStandard: () -> Unit) {
    var staff by remember { mutableStateOf<List<Any?>>(emptyList()) }
    // 0 means no staff picked; doLogin refuses to log in while it holds 0.
    val sel = remember { mutableLongStateOf(0L) }
    val selName = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 門店員工名冊
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the roster loads once per entry into composition; an error message
        // goes straight into err.
        staff = Api.apiData("/login/getStaffListForStaff", mapOf("store_id" to int(AppState.store, "store_id"))) { err.value = it }
            .JsonArr("list").toList()
    }

    fun doLogin() {
        // Checks run in order: busy, then a picked staff, then a non-empty PIN, each stopping at
        // the first failure.
        if (busy) return
        if (sel.longValue == 0L) { err.value = "請先揀選員工"; return }
        if (pin.value.isEmpty()) { err.value = "請輸入 PIN"; return }
        // err is cleared before the request, so an earlier message does not linger beside the new
        // result.
        busy = true; err.value = ""
        scope.launch {
            val r = Api.api("/login/postLoginByPinForStaff", mapOf(
                "store_id" to int(AppState.store, "store_id"), "staff_id" to sel.longValue, "pin" to pin.value
            ))
            // busy is cleared before the result is examined, so every outcome re-enables the
            // button.
            busy = false
            when (r) {
                // 員工名由 Root 的 checkAuth 重新讀取
                is ApiResult.Ok -> if (r.code == 200) { AppState.staffName = ""; onSuccess() } else err.value = r.msg.ifEmpty { "登入失敗，請重試" }
                is ApiResult.NetError -> err.value = "網絡異常，請重試"
                // AuthExpired is an object, matched by equality rather than is.
                ApiResult.AuthExpired -> err.value = "登入狀態過期"
            }
        }
    }

    // 格數與格內容取同一份名單（在網格內讀 state 會比格內容新）
    val roster = staff
    // The cell reads the same roster snapshot whose size the grid uses below.
    val cell = ElderlyLoginGridItem(roster, sel, selName, pin, err)
    Column(Modifier.fillMaxSize().background(C.slate100).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("大字模式登入", color = C.slate900, style = ETyp.h36)
                Text(AppState.store.str("name"), color = C.slate500, style = ETyp.h20med)
            }
            EBtn("轉用標準模式", bg = C.white, fg = C.slate900, line = C.slate300, onClick = onUseStandard)
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.weight(1f)) {
            LazyVerticalGrid(GridCells.Adaptive(220.dp), Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(roster.size) { cell.Content(this, it) }
            }
            Spacer(Modifier.width(24.dp))
            // PIN 鍵盤：數字以圓點遮住
            Column(Modifier.fillMaxWidth(0.4f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (selName.value.isEmpty()) "請揀選員工" else selName.value + "，請輸入 PIN", color = C.slate900, style = ETyp.h30)
                // One dot per digit; an empty PIN shows a space instead of an empty string.
                Text("●".repeat(pin.value.length).ifEmpty { " " }, color = C.slate900, style = ETyp.h36)
                if (err.value.isNotEmpty()) Text(err.value, color = C.red600, style = ETyp.h20)
                listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("清除", "0", "刪除")).forEach { keys ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        keys.forEach { k ->
                            EBtn(k, Modifier.weight(1f).height(80.dp), C.white, C.slate900, C.slate300) {
                                // 清除 empties the PIN, 刪除 drops the last digit (nothing on empty),
                                // and any other key appends: "12" then "3" gives "123"; length is
                                // not capped.
                                pin.value = when (k) { "清除" -> ""; "刪除" -> pin.value.dropLast(1); else -> pin.value + k }
                            }
                        }
                    }
                }
                // Both the disabled button and the busy check in doLogin stop a repeat tap.
                EBtn(if (busy) "登入中..." else "登入", Modifier.fillMaxWidth().height(80.dp), enabled = !busy) { doLogin() }
            }
        }
    }
}
