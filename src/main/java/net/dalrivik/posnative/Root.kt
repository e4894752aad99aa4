/*
 * Root is the top-level screen switcher. It keeps login as a three-valued Boolean: null while the
 * startup check runs, false for the login screens and true for the main UI. From that value and
 * the store's elderly_mode flag it picks the login, large-text or standard screens. Once loggedIn
 * is true, three LaunchedEffect loops poll for updates, low stock and header revenue, and each
 * restarts whenever its keys change. refreshHeaderStats is the revenue poll's body and writes the
 * AppState fields the header reads. Dialogs and toasts are layered over the screens by their order
 * inside the Box.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun Root() {
    // Starts as true only when a store and a token are both present, so a returning user skips the
    // loading box. Otherwise it stays null, which shows LoadingBox until the first effect's
    // startup check sets a value.
    val authed = remember { mutableStateOf<Boolean?>(if (AppState.store != null && PersistCookieJar.hasToken()) true else null) }
    var loggedIn by authed
    var page by remember { mutableStateOf(Page.POS) }
    val pageIdxState = remember { mutableIntStateOf(0) }
    var pageIdx by pageIdxState
    var showSeat by remember { mutableStateOf(false) }
    var showLow by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    val updateState = remember { mutableStateOf<UpdateInfo?>(null) }
    var updateInfo by updateState
    val dismissedState = remember { mutableIntStateOf(0) }
    val dismissedVer by dismissedState
    // Read straight from the store on each recomposition rather than held in Compose state.
    val elderly = (AppState.store.int("elderly_mode") == 1)
    // True while a large-text user is temporarily on the standard screens; the banner row at the
    // top sets it back to false.
    var elderlyShowLogin by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // 認證過期時踢回登入頁
    LaunchedEffect(Unit) {
        // Registered before the startup check, so an expiry reported by any Api call switches back
        // to the login branch.
        Api.onAuthExpired = { scope.launch { loggedIn = false } }
        // Without a token there is nothing to verify: the login screen shows at once.
        if (PersistCookieJar.hasToken()) checkAuth(authed) else resetStoreOnStartup(authed)
    }

    // 版本更新：登入後啟動週期檢查（每 5 分鐘）
    LaunchedEffect(loggedIn) {
        // Keyed on loggedIn, so logging out cancels this loop and logging in again restarts it
        // with an immediate check.
        if (loggedIn != true) return@LaunchedEffect
        while (true) {
            val info = withContext(Dispatchers.IO) { fetchUpdateInfo() }
            // dismissedVer is read again on each pass, so a dismissed build stays hidden. With 42
            // dismissed, a non-forced 42 is skipped, while 43 or a forced 42 opens the dialog.
            if (info != null && (info.forceUpdate || info.versionCode > dismissedVer)) updateInfo = info
            delay(300_000)
        }
    }

    // 庫存監控：登入後每 60 秒輪詢
    LaunchedEffect(loggedIn, pageIdx) {
        // pageIdx is a key here and in the revenue loop below, so changing it restarts both loops
        // with an immediate fetch instead of waiting out the delay.
        if (loggedIn != true) return@LaunchedEffect
        while (true) {
            // A null response keeps the previous list, while a response without list clears it to
            // empty.
            Api.apiData("/material/getLowStockForStaff")?.let { d ->
                AppState.lowStock.value = (d.getAsJsonArray("list") ?: JsonArray()).map {
                    LowItem(it.asJsonObject.str("name"), it.asJsonObject.str("unit"),
                        it.asJsonObject.num("quantity"), it.asJsonObject.num("min_stock"))
                }
            }
            delay(60_000)
        }
    }

    // 即時營收：登入後每 15 秒輪詢
    LaunchedEffect(loggedIn, pageIdx) {
        if (loggedIn != true) return@LaunchedEffect
        while (true) {
            refreshHeaderStats()
            delay(15_000)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (loggedIn) {
            null -> LoadingBox(Modifier.fillMaxSize())    // 啟動 token 驗證中
            // Large-text users get ElderlyLoginScreen unless they switched to the standard screen.
            // Both login routes pass authed and pageIdxState to the same post-login check.
            false -> if (elderly && !elderlyShowLogin) {
                ElderlyLoginScreen({ scope.launch { checkAuthAndBumpSession(authed, pageIdxState) } }, { elderlyShowLogin = true })
            } else {
                LoginScreen({ scope.launch { checkAuthAndBumpSession(authed, pageIdxState) } })
            }
            true -> if (elderly && !elderlyShowLogin) {
                Column {
                    OfflineBanner()
                    Box(Modifier.weight(1f)) {
                        ElderlyPosScreen(pageIdx, { scope.launch { logoutAndResetState(authed) } }, { elderlyShowLogin = true })
                    }
                }
            } else {
                Column {
                    // 大字模式下暫用標準模式時，頂部固定「轉返大字模式」返回鍵
                    if (elderly && elderlyShowLogin) {
                        Row(
                            Modifier.fillMaxWidth().background(C.slate900)
                                .statusBarsPadding().padding(horizontal = 14.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.Top) {
                            Text("而家係標準模式", color = C.slate300, style = Typ.caption)
                            Spacer(Modifier.weight(1f))
                            Text("轉返大字模式", color = C.white, style = Typ.body, modifier = Modifier
                                .clip(Rds.button).clickable { elderlyShowLogin = false }
                                .padding(horizontal = 12.dp, vertical = 6.dp))
                        }
                    }
                    // Logout differs by mode: large-text users go through logoutAndResetState, and
                    // everyone else through logoutAndClearStore.
                    AppHeader(page, { page = it }, { scope.launch { if (elderly) logoutAndResetState(authed) else logoutAndClearStore(authed) } }, { showSeat = true },
                        { showLow = true }, { bumpMenuSyncTick() }, { showAbout = true },
                        { scope.launch { loadUpdateInfo(updateState) } })
                    OfflineBanner()
                    Box(Modifier.weight(1f)) {
                        when (page) {
                            Page.POS -> PosScreen(pageIdx)
                            Page.SALES -> SalesScreen(pageIdx)
                            Page.ORDERS -> OrdersScreen(pageIdx)
                            Page.PRODUCT -> ProductScreen(pageIdx)
                        }
                    }
                }
            }
        }

        // Drawn after the screen content inside the Box, so these dialogs, and ToastHost last of
        // all, sit above the screens.
        if (showSeat) SeatManageModal({ showSeat = false })
        if (showLow) LowStockDialog({ showLow = false })
        if (showAbout) AboutDialog(AppState.store.str("name", "—"), { showAbout = false })
        updateInfo?.let { u ->
            UpdateDialog(u, { dismissUpdate(u, dismissedState, updateState) }, { openDownload(ctx, u, updateState) })
        }
        ToastHost()
    }
}

/** 即時營收：堂食/自取合計與待付款數寫入頂欄。 */
suspend fun refreshHeaderStats() {
            // A null response or a missing info object leaves all three header values unchanged.
            // type_1 feeds the dine-in total and type_2 the pickup total.
            Api.apiData("/order/getInfoForStatisticForStaff")?.getAsJsonObject("info")?.let { info ->
                AppState.hdrDine.value = "$" + money0(info.num("sum_total_amount_type_1"))
                AppState.hdrTake.value = "$" + money0(info.num("sum_total_amount_type_2"))
                AppState.hdrPending.value = info.int("count_order_pending")
            }
}
