/*
 * Renders the body of the low-stock ingredient dialog as a fixed-width card, capped in height and
 * scrollable, that reads the current LowItem list from a Compose State. It shows an all-clear line
 * when the list is empty, otherwise one row per item with its stock and warning quantities, then a
 * button that calls onClose. Quantities go through qtyOf so whole numbers lose their ".0". The
 * remaining functions forward to other composables or read and write Compose state values.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// =====================================================================================
// 缺料原料低位告警彈窗
// 店員只能看缺料清單（通知店長補貨）；進貨 / 盤點 → 引導「門市助手」App
// =====================================================================================
@Composable
internal fun lowStockDialogContent(onClose: () -> Unit, state: State<List<LowItem>>) {
    // The 520dp cap sits inside the Sp.lg padding and ahead of verticalScroll, so a long list
    // scrolls within the card instead of growing it.
    Column(Modifier
        .width(440.dp)
        .clip(Rds.card)
        .background(Semantic.darkSurfaceAlt)
        .border(Dim.borderWidth, Semantic.darkBorder, Rds.card)
        .padding(Sp.lg)
        .heightIn(max = 520.dp)
        .verticalScroll(rememberScrollState()), Arrangement.Top, Alignment.Start) {
        Text("缺料原料", color = Semantic.onDark, style = Typ.display)
        Spacer(Modifier.height(Sp.xs))
        Text("以下原料庫存已低於預警線，請通知店長補貨（進貨與盤點請用「門市助手」App）", color = Semantic.onDarkSecondary, style = Typ.caption)
        Spacer(Modifier.height(Sp.md))
        // Each call to lowStockItems reads state.value inside composition, so the dialog
        // recomposes when the list changes. On an empty list the forEach below draws nothing.
        if (lowStockItems(state).isEmpty()) Text("目前無缺料 ✓", color = Semantic.successOnDark, style = Typ.body)
        lowStockItems(state).forEach {
            item:LowItem ->
            Row(Modifier
                .fillMaxWidth()
                .padding(vertical = Sp.sm)
                .clip(Rds.button)
                .background(Semantic.darkSurface)
                .border(Dim.borderWidthThin, Semantic.darkBorder, Rds.button)
                .padding(horizontal = Sp.md, vertical = Sp.sm), Arrangement.Start, Alignment.CenterVertically) {
                // The weight lets the name take all leftover width, which pushes the quantity text
                // to the row's right edge.
                Text(item.name, color = Semantic.onDark, style = Typ.body, modifier = Modifier.weight(1f, true))
                // For qty 2.5, min 10.0 and unit kg, this reads "庫存 2.5 / 預警 10 kg"; the unit
                // appears once, after the warning level.
                Text("庫存 ${qtyOf(item.qty)} / 預警 ${qtyOf(item.min)} ${item.unit}", color = Semantic.dangerOnDark, style = Typ.caption)
            }
        }
        Spacer(Modifier.height(Sp.md))
        // A tap only calls onClose, so the caller decides how the dialog is dismissed.
        Box(Modifier
            .fillMaxWidth()
            .height(Dim.buttonHeight)
            .clip(Rds.button)
            .background(Semantic.primary)
            .clickable { onClose() }, Alignment.Center) {
            Text("知道了", color = Semantic.onDark, style = Typ.nav, fontWeight = FontWeight.Black)
        }
    }
}

// 庫存量純呈現（整數去尾 .0）
private fun qtyOf(d:Double):String {
    // A whole value such as 3.0 prints as "3", and 2.5 stays "2.5". The trims only run for values
    // with a fraction.
    val l = d.toLong()
    // Truncation runs toward zero, so -1.5 becomes -1, fails this equality and takes the trim
    // path.
    if (d == l.toDouble())
        return l.toString()
    return d.toString().trimEnd('0').trimEnd('.')
}

@Composable
internal fun lowStockDialogWrapper(onClose: () -> Unit) {
    // Passes the close callback through unchanged.
    LowStockDialog(onClose)
}

@Composable
internal fun offlineBannerWrapper() {
    OfflineBanner()
}

@Composable
internal fun rootWrapper() {
    Root()
}

@Composable
internal fun appHeaderWrapper(
    page: Page,
    onNav: (Page) -> Unit,
    onLogout: () -> Unit,
    onSeat: () -> Unit,
    onLowStock: () -> Unit,
    onSyncMenu: () -> Unit,
    onAbout: () -> Unit,
    onCheckUpdate: () -> Unit
) {
    // Arguments are positional, so this order must match AppHeader's parameter order.
    AppHeader(page, onNav, onLogout, onSeat, onLowStock, onSyncMenu, onAbout, onCheckUpdate)
}

private fun setPageState(state:MutableState<Page>, page:Page) {
    // Writing value makes every composable that read this state recompose.
    state.value = page
}

internal fun setBooleanState(state:MutableState<Boolean>, b:Boolean) {
    state.value = b
}

/**
 * This and the readers below return state.value directly; called during composition, each
 * registers a read of that state.
 */
private fun isOfflineBannerShown(state:State<Boolean>):Boolean = state.value

private fun offlineCount(state:State<Int>):Int = state.value

private fun headerTitle(state:State<String>):String = state.value

private fun headerSubtitle(state:State<String>):String = state.value

private fun headerBadge(state:State<Int>):Int = state.value

private fun headerLowItems(state:State<List<LowItem>>):List<LowItem> = state.value

private fun lowStockItems(state:State<List<LowItem>>):List<LowItem> = state.value

internal fun setIntState(state:MutableIntState, i:Int) {
    // Uses intValue so the Int is stored without boxing.
    state.intValue = i
}

internal fun setUpdateInfoState(state:MutableState<UpdateInfo?>, info:UpdateInfo?) {
    // Passing null clears the stored update info.
    state.value = info
}
