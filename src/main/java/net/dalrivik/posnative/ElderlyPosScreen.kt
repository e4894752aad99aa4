/*
 * Large-font ordering screen: categories and a menu grid on the left, and service type, table,
 * party size, cart, fees and the commit button on the right. The cart lives in AppState.cart and
 * is shared with the standard screen. Menu and seat lists load in a LaunchedEffect keyed on
 * session and menuTick, and the table and party size are remembered under the same keys, so a bump
 * of menuTick reloads the lists and resets both. The commit button opens a confirm dialog that
 * starts either a pay-later commit (dine-in only) or a cash payment in a coroutine. A tapped item
 * needing options sets modMenu, which shows the options dialog.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * 大字模式點餐：分類 + 大格菜單、用餐方式/桌號/人數、購物車、費用，落單（後付或現金收款）。
 * 登入（session）及每張單落完後重讀菜單與桌位。
 */
@Composable
fun ElderlyPosScreen(session: Int, onLogout: () -> Unit, onUseStandard: () -> Unit) {
    val cart = AppState.cart
    var cats by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var seats by remember { mutableStateOf<List<String>>(emptyList()) }
    val activeCat = remember { mutableStateOf<String?>(null) }
    val modMenu = remember { mutableStateOf<JsonObject?>(null) }
    // Starts from the last service type stored in AppState and starts again from it on a new
    // session; the chips write back to both.
    val serviceType = remember(session) { mutableStateOf(AppState.posServiceType) }
    val menuTick = remember { mutableIntStateOf(0) }
    // 每張單落完，桌號與人數重設
    val table = remember(session, menuTick.intValue) { mutableStateOf<String?>(null) }
    // Party size starts at 1 and returns to 1 after each order.
    val people = remember(session, menuTick.intValue) { mutableStateOf(1) }
    // Passed to both commit paths; while true the commit button stays disabled.
    val committing = remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(session, menuTick.intValue) {
        cats = loadMenuCats()
        // If the active category is gone after a reload, the first category becomes active, or
        // null when the list is empty.
        if (cats.none { str(it, "menu_category_id") == activeCat.value }) activeCat.value = cats.firstOrNull()?.let { str(it, "menu_category_id") }
        // Only seat names are kept; a table chip stores the name as the selected table.
        seats = Api.apiData("/store/getSeatListAllForStaff").JsonArr("list").map { str(it.asJsonObject, "name") }
    }

    // 當前分類的上架品項
    val menus = cats.firstOrNull { str(it, "menu_category_id") == activeCat.value }.JsonArr("list")
        .map { it.asJsonObject }.filter { int(it, "status") == 1 }
    // Recomputed on every recomposition, so fees follow cart, service type and party size changes.
    val ch = charges(cart, serviceType, people).let { ECharges(it.cover, it.svc, it.total) }
    // 格數與格內容取同一份清單（在列表內讀 state 會比格內容新）
    val catList = cats
    val catCell = ElderlyCategoryItem(catList, activeCat)
    // Menu cells get the same filtered list whose size the grid uses.
    val menuCell = ElderlyPosScreenGridItem(menus, cart, modMenu, serviceType)
    val lineCell = ElderlyPosItemContent(cart, cart, serviceType)

    Row(Modifier.fillMaxSize().background(C.slate100)) {
        Column(Modifier.weight(1f).fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(AppState.store.str("name") + "  " + AppState.staffName, Modifier.weight(1f), color = C.slate900, style = ETyp.h30, maxLines = 1)
                EBtn("標準模式", bg = C.white, fg = C.slate900, line = C.slate300, onClick = onUseStandard)
                EBtn("登出", bg = C.white, fg = C.red600, line = C.slate300, onClick = onLogout)
            }
            // The category row and its cells share the catList snapshot.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(catList.size) { catCell(this, it) } }
            LazyVerticalGrid(GridCells.Adaptive(240.dp), Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                items(menus.size) { with(menuCell) { invoke(it) } }
            }
        }
        // 右欄：用餐方式、桌號、人數、購物車、費用、落單
        Column(Modifier.fillMaxWidth(0.4f).fillMaxHeight().background(C.white).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The "take" chip is labelled 外賣, and its value matches the "take" checks in the
                // pricing and order code.
                listOf("dine" to "堂食", "take" to "外賣").forEach { (t, label) ->
                    ECatChip(label, serviceType.value == t) { serviceType.value = t; AppState.posServiceType = t }
                }
            }
            // Table chips and party size appear only for dine-in, matching charges, which add
            // cover and service only for dine-in.
            if (serviceType.value != "take") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(seats.size) { i -> ECatChip(seats[i], table.value == seats[i]) { table.value = seats[i] } }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("人數", color = C.slate900, style = ETyp.h30)
                    // Party size cannot go below 1; ＋ has no upper limit.
                    EQtyBtn("−") { if (people.value > 1) people.value-- }
                    Text("" + people.value, color = C.slate900, style = ETyp.h36)
                    EQtyBtn("＋") { people.value++ }
                }
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(cart.size) { lineCell(this, it) } }
            // Cover and service lines are hidden for takeaway, where both are zero.
            if (serviceType.value != "take") Text("茶位 $" + money(ch.cover) + "　服務費 $" + money(ch.svc), color = C.slate500, style = ETyp.h20med)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("合計", Modifier.weight(1f), color = C.slate900, style = ETyp.h30)
                Text("$" + money(ch.total), color = C.red600, style = ETyp.h36)
            }
            // The button only opens the confirm dialog; it needs a non-empty cart and no commit in
            // progress.
            EBtn("落單", Modifier.fillMaxWidth().height(80.dp), C.emerald600, enabled = cart.isNotEmpty() && !committing.value) { confirm = true }
        }
    }

    // 落單：後付（只限堂食），或櫃檯現金收款（與標準點餐同一套落單/入賬）
    if (confirm) ModalShell(onDismiss = { confirm = false }, title = "確認落單") {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("應收 $" + money(ch.total), color = C.red600, style = ETyp.h36)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Pay later is offered only for dine-in.
                if (serviceType.value != "take") EBtn("後付", Modifier.weight(1f).height(80.dp), C.amber600) {
                    confirm = false
                    // The table goes in as a fresh state holding the current value, with null as
                    // an empty string.
                    scope.launch { posScreenPayLaterCommit(committing, cart, serviceType, mutableStateOf(table.value.orEmpty()), people, menuTick) }
                }
                EBtn("現金收款", Modifier.weight(1f).height(80.dp), C.emerald600) {
                    confirm = false
                    scope.launch {
                        // The due amount is computed when cash is tapped, from the cart and party
                        // size at that moment.
                        paidOrderCoroutine("91", dueAmount(cart, serviceType, people), false, committing, cart, serviceType, table, people,
                            mutableStateOf(false), menuTick)
                    }
                }
            }
        }
    }
    // Confirming the options adds the item with the chosen attrs and combos, then closes the
    // dialog.
    modMenu.value?.let { m ->
        ModMenuDialog(m, serviceType, true, { modMenu.value = null }) { attrs, combos -> addToCart(cart, m, attrs, combos); modMenu.value = null }
    }
}

/** 大字模式按鈕：大字、大觸控區；停用時半透明。 */
@Composable
fun EBtn(
    label: String, modifier: Modifier = Modifier, bg: Color = C.blue600, fg: Color = C.white, line: Color = bg,
    enabled: Boolean = true, onClick: () -> Unit,
) {
    // Minimum height 64dp; disabled shows the fill at half alpha and turns off clicks. Clip comes
    // before the fill and clickable so both stay in the rounded shape, and the padding after
    // clickable still reacts to taps.
    Box(
        modifier.heightIn(min = 64.dp).clip(Rds.button).background(if (enabled) bg else bg.copy(alpha = 0.5f))
            .border(2.dp, line, Rds.button).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = fg, style = ETyp.h30, maxLines = 1) }
}

/** 大字模式分類標籤（亦用於用餐方式、桌號）。 */
@Composable
fun ECatChip(label: String, active: Boolean, onClick: () -> Unit) =
    EBtn(label, bg = if (active) C.slate900 else C.white, fg = if (active) C.white else C.slate900,
        line = if (active) C.slate900 else C.slate300, onClick = onClick)

/** 購物車行的 −/＋ 數量鍵。 */
@Composable
fun EQtyBtn(label: String, onClick: () -> Unit) = EBtn(label, Modifier.size(64.dp), C.slate100, C.slate900, C.slate300, onClick = onClick)
