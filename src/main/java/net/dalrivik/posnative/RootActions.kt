/*
 * Connects the root screen's Compose state to app-wide actions: a startup login check, manual sync
 * and refresh actions, update-prompt handling and an offline banner. Each start helper launches
 * its action in the caller's scope. The suspend actions set a busy flag, do their work and then
 * clear it. checkAuth fills AppState and PosCache and moves the nullable authed flag from null to
 * true or false.
 */
package net.dalrivik.posnative

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors used by the root screen
private fun getAuthed(state: MutableState<Boolean?>): Boolean? = state.value
private fun getPage(state: MutableState<Page>): Page = state.value
fun getSyncMsg(state: MutableIntState): Int = state.intValue
private fun getFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun getUpdateInfo(state: MutableState<UpdateInfo?>): UpdateInfo? = state.value
private fun getUpdateVersion(state: MutableIntState): Int = state.intValue

// ── 啟動檢查登入 ──
suspend fun checkAuth(authed: MutableState<Boolean?>) {
  // Any non-Ok result or non-200 code sets authed to false instead of leaving it null, and nothing
  // is cached.
  val res = Api.api("/store/getInfoForStaff")
  if (res !is ApiResult.Ok || res.code != 200) { authed.value = false; return }
  // If the response data has no "info" object, info becomes null and is stored and passed on as it
  // is.
  var info = res.data?.getAsJsonObject("info")
  AppState.store = info
  AppState.applyPosServiceDefault(AppState.store)
  // The staff endpoint is called only when no name is known yet. Its nested "info" object is used
  // if present, otherwise the whole data object.
  if (AppState.staffName.isEmpty()) {
    info = Api.apiData("/staff/getInfoForStaff")
    info = info?.getAsJsonObject("info") ?: info
    AppState.staffName = info.str("name").ifEmpty { info.str("username") }
  }
  // 把店家/員工存進離線快取
  PosCache.storeJson = AppState.store?.toString()
  PosCache.staffName = AppState.staffName
  // Authed becomes true only after the cache has been written.
  authed.value = true
}

fun startStaffSync(scope: CoroutineScope, syncBusy: MutableState<Boolean>, syncMsg: MutableIntState) { scope.launch { syncStaff(syncBusy, syncMsg) } }
fun openStaffPanel(staffPanelOpen: MutableState<Boolean>) { setFlag(staffPanelOpen, true) }
fun startMenuReload(scope: CoroutineScope, menuBusy: MutableState<Boolean>, menuMsg: MutableIntState) { scope.launch { reloadMenu(menuBusy, menuMsg) } }
fun startOrderCheck(scope: CoroutineScope, orderBusy: MutableState<Boolean>) { scope.launch { checkOrders(orderBusy) } }
fun openOrderPanel(orderPanelOpen: MutableState<Boolean>) { setFlag(orderPanelOpen, true) }
fun closeOrderPanel(orderPanelOpen: MutableState<Boolean>) { setFlag(orderPanelOpen, false) }
fun navigateTo(page: MutableState<Page>, p: Page) { setPage(page, p) }
fun startSaleRefresh(scope: CoroutineScope, saleBusy: MutableState<Boolean>) { scope.launch { refreshSales(saleBusy) } }
fun showFirstDialog(dialog: MutableState<Boolean>) { setFlag(dialog, true) }
fun showSecondDialog(dialog: MutableState<Boolean>) { setFlag(dialog, true) }
/**
 * Increments the shared tick so that anything observing menuSyncTick sees a new value.
 */
fun bumpMenuSyncTick() { AppState.menuSyncTick.value += 1 }
fun showThirdDialog(dialog: MutableState<Boolean>) { setFlag(dialog, true) }
fun startPoll(scope: CoroutineScope, syncBusy: MutableState<Boolean>) { scope.launch { pollQueue(syncBusy) } }
fun hideFirstDialog(dialog: MutableState<Boolean>) { setFlag(dialog, false) }
fun hideSecondDialog(dialog: MutableState<Boolean>) { setFlag(dialog, false) }
fun hideThirdDialog(dialog: MutableState<Boolean>) { setFlag(dialog, false) }
/**
 * A forced update cannot be dismissed. Only an optional one records its versionCode as dismissed
 * and clears the prompt.
 */
fun dismissUpdate(info: UpdateInfo, dismissedUpVer: MutableIntState, updateInfo: MutableState<UpdateInfo?>) { if (!info.forceUpdate) { setUpdateVersion(dismissedUpVer, info.versionCode); setUpdateInfo(updateInfo, null) } }
fun openDownload(ctx: Context, info: UpdateInfo, updateInfo: MutableState<UpdateInfo?>) {
  // A failure to start the view intent shows a warning toast instead. A forced update keeps its
  // prompt open either way.
  try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) } catch (e: Exception) { ToastBus.show("無法開啟下載連結", "warn") }
  if (!info.forceUpdate) setUpdateInfo(updateInfo, null)
}

// 離線提示橫幅：離線或仍有待上傳的離線訂單時顯示
@Composable fun OfflineBanner() {
  val online by Net.online.collectAsState()
  val pending by OfflineQueue.queueCount.collectAsState()
  // The banner is hidden only when the device is online and the queue is empty.
  if (!online || pending > 0) {
    // Being offline takes priority and uses the amber style, with the pending count shown when
    // there is one. When online with pending orders, the blue style is used; for example, 3
    // pending shows "↻ 3 筆離線訂單補傳中…".
    val (bg, fg, text) = if (!online) Triple(Color(0xFFB45309), Color(0xFFFFF7ED),
      if (pending > 0) "⚠ 當前無網絡 — 可繼續落單（線下收款），已滯留 $pending 筆，網絡恢復後自動上傳"
      else "⚠ 當前無網絡 — 可繼續以線下收款落單，網絡恢復後自動上傳（線上支付/掛數已停用）")
    else Triple(Color(0xFF1D4ED8), Color(0xFFEFF6FF), "↻ $pending 筆離線訂單補傳中…")
    Row(Modifier.fillMaxWidth().background(bg).padding(horizontal = Sp.md, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
      Text(text, color = fg, fontWeight = FontWeight.Bold, style = Typ.body)
    }
  }
}

fun setRootAuth(auth: MutableState<Boolean?>, v: Boolean) { auth.value = v }
fun setPage(page: MutableState<Page>, p: Page) { page.value = p }
fun setUpdateInfo(state: MutableState<UpdateInfo?>, info: UpdateInfo?) = setUpdateInfoState(state, info)
fun setUpdateVersion(state: MutableIntState, v: Int) = setIntState(state, v)

// 手動同步：員工資料、菜單、訂單待辦、營收、離線佇列
suspend fun syncStaff(syncBusy: MutableState<Boolean>, syncMsg: MutableIntState) {
  setFlag(syncBusy, true)
  val d = Api.apiData("/staff/getInfoForStaff")
  val info = d?.getAsJsonObject("info") ?: d
  // A null response leaves both the existing name and the cache unchanged.
  if (info != null) { AppState.staffName = info.str("name").ifEmpty { info.str("username") }; PosCache.staffName = AppState.staffName }
  // The counter is bumped even when the fetch returned nothing, so it signals that the sync
  // finished, not that it succeeded.
  syncMsg.intValue++
  setFlag(syncBusy, false)
}
/**
 * This only clears menuBusy and never sets it.
 */
fun reloadMenu(menuBusy: MutableState<Boolean>, menuMsg: MutableIntState) { bumpMenuSyncTick(); menuMsg.intValue++; setFlag(menuBusy, false) }
/**
 * checkOrders and refreshSales both call refreshHeaderStats. They differ only in which busy flag
 * they toggle.
 */
suspend fun checkOrders(orderBusy: MutableState<Boolean>) { setFlag(orderBusy, true); refreshHeaderStats(); setFlag(orderBusy, false) }
suspend fun refreshSales(saleBusy: MutableState<Boolean>) { setFlag(saleBusy, true); refreshHeaderStats(); setFlag(saleBusy, false) }
/**
 * syncBusy stays set until flushNow returns.
 */
suspend fun pollQueue(syncBusy: MutableState<Boolean>) { setFlag(syncBusy, true); OfflineSync.flushNow(); setFlag(syncBusy, false) }
