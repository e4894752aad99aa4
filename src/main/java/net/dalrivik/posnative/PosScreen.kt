/*
 * Builds the ordering screen, where category chips and menu cards on the left fill the shared
 * AppState cart on the right. The cart, service type, table and head count feed charges() and one
 * of three commit paths: pay-later, online payment, or counter payment, which queues the order in
 * OfflineQueue when offline. The file-level posServiceType is shared by PosScreen, ProductCard
 * pricing and AppState.posServiceType, and setService writes all of them together. The menu
 * reloads when session, AppState.menuSyncTick or the local menuTick changes. Each dialog is opened
 * by setting its own state holder.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 分類 chip 與菜單卡的點擊：即 SetActiveCategoryAction / AddMenuItemAction
internal typealias PosScreenCategorySelect = SetActiveCategoryAction
internal typealias PosScreenProductTap = AddMenuItemAction

/** 標準落單的服務方式（"dine" | "take"），與 AppState.posServiceType 同步；菜單卡的價格亦按它。 */
private val posServiceType = mutableStateOf(AppState.posServiceType)

/**
 * If the string form is empty, the id falls back to int() rendered as text, so it can always be
 * compared as a String with activeCat.
 */
private fun catId(c: JsonObject): String = str(c, "menu_category_id").ifEmpty { int(c, "menu_category_id").toString() }

/**
 * 落單：左邊分類 + 菜單，右邊購物車、堂食/自取、桌號與人數、費用、折扣，
 * 以及後付落單 / 線上支付 / 櫃檯收款（離線時只可櫃檯收款，訂單入離線佇列）。
 */
@Composable
fun PosScreen(session: Int) {
    val scope = rememberCoroutineScope()
    val cart = AppState.cart
    val serviceType = posServiceType
    // These four holders are keyed on session, so a new session resets table, head count (back to
    // 1), active category and any pending modifier menu. committing, the dialog flags and menuTick
    // below are not keyed and survive a session change.
    val selectedTable = remember(session) { mutableStateOf("") }
    val numberPeople = remember(session) { mutableStateOf(1) }
    val activeCat = remember(session) { mutableStateOf<String?>(null) }
    val modMenu = remember(session) { mutableStateOf<JsonObject?>(null) }
    val committing = remember { mutableStateOf(false) }
    val offlineOpen = remember { mutableStateOf(false) }   // 櫃檯收款視窗
    val onlineState = remember { mutableStateOf<OnlinePay?>(null) }
    val menuTick = remember { mutableIntStateOf(0) }
    var cats by remember(session) { mutableStateOf<List<JsonObject>?>(null) }
    var showTables by remember { mutableStateOf(false) }
    var showDisc by remember { mutableStateOf(false) }
    val syncTick by AppState.menuSyncTick.collectAsState()
    val online by Net.online.collectAsState()

    // Applies the store's service default, then copies it into the local holder so the dine/take
    // chips and card prices match it.
    LaunchedEffect(session) {
        AppState.applyPosServiceDefault(AppState.store)
        serviceType.value = AppState.posServiceType
    }
    // 菜單：開屏、同步菜單、每次落單後重讀（離線時讀門店快取）
    LaunchedEffect(session, syncTick, menuTick.intValue) {
        val list = loadMenuCats()
        cats = list
        if (list.none { catId(it) == activeCat.value }) activeCat.value = list.firstOrNull()?.let { catId(it) }
    }
    // Writes both holders so ProductCard, which reads posServiceType, and AppState never disagree.
    fun setService(t: String) { serviceType.value = t; AppState.posServiceType = t }

    val catList = cats.orEmpty()
    // Only JSON objects whose status is 1 reach the grid, so the other entries in the category's
    // list never show here.
    val items = catList.firstOrNull { catId(it) == activeCat.value }.JsonArr("list")
        .filter { it.isJsonObject }.map { it.asJsonObject }.filter { int(it, "status") == 1 }
    // Any value other than "take" counts as dine-in, so tables, head count, cover and service-fee
    // rows appear.
    val dine = serviceType.value != "take"
    // Recomputed on every recomposition. ch.total is both the displayed total and the amount due
    // passed to CounterPayDialog.
    val ch = charges(cart, serviceType, numberPeople)

    Row(Modifier.fillMaxSize().background(Semantic.neutralBg)) {
        // 左：分類 + 菜單
        Column(Modifier.weight(3f).fillMaxHeight().padding(Sp.md)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(Sp.sm)) {
                items(catList.size, contentType = PosScreenListContentType(PosScreenListNullContentType, catList),
                    itemContent = PosScreenListContent(catList, activeCat).itemContent)
            }
            Spacer(Modifier.height(Sp.md))
            // A null cats means the first load has not finished yet, which shows a spinner. An
            // empty list after loading shows the empty-category message instead.
            when {
                cats == null -> LoadingBox()
                items.isEmpty() -> EmptyBox("此分類暫無餐品")
                else -> LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(Sp.sm), horizontalArrangement = Arrangement.spacedBy(Sp.sm)) {
                    items(items.size, contentType = PosScreenGridContentType(PosScreenGridNullContentType, items),
                        itemContent = PosScreenGridContent(items, cart, modMenu).itemContent)
                }
            }
        }
        // 右：購物車
        Column(Modifier.weight(2f).fillMaxHeight().background(Semantic.neutralSurface).padding(Sp.md),
            verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(Sp.sm), verticalAlignment = Alignment.CenterVertically) {
                AppChip("堂食", dine) { setService("dine") }
                AppChip("自取", !dine) { setService("take") }
                Spacer(Modifier.weight(1f))
                // The chip shows as selected whenever a positive whole-order discount is set.
                AppChip("折扣", AppState.discAmt.value > 0) { showDisc = true }
            }
            if (dine) Row(horizontalArrangement = Arrangement.spacedBy(Sp.sm), verticalAlignment = Alignment.CenterVertically) {
                AppChip(if (selectedTable.value.isEmpty()) "選擇桌號" else "桌號 " + selectedTable.value, selectedTable.value.isNotEmpty()) { showTables = true }
                Spacer(Modifier.weight(1f))
                // Head count never drops below 1: at 1 the tap does nothing, at 3 it becomes 2.
                AppChip("減人", false) { if (numberPeople.value > 1) numberPeople.value-- }
                Text("${numberPeople.value}人", color = C.slate900, style = Typ.title)
                AppChip("加人", false) { numberPeople.value++ }
            }
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
                if (cart.isEmpty()) EmptyBox("購物車為空，請點選餐品")
                // The minus handler removes the line at quantity 1 or less and otherwise
                // decrements it. The plus button inside PosCartLine increments l.qty directly.
                cart.forEach { l -> PosCartLine(l, serviceType) { if (l.qty <= 1) cart.remove(l) else l.qty-- } }
            }
            if (dine) {
                ChargeRow("茶位（${numberPeople.value}人）", "$" + money(ch.cover))
                ChargeRow("服務費", "$" + money(ch.svc))
            }
            // The discount row uses U+2212 as its minus sign and appears only for amounts above 0.
            if (AppState.discAmt.value > 0) ChargeRow("折扣 " + AppState.discReason.value, "−$" + money(AppState.discAmt.value))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("合計", color = C.slate900, style = Typ.section)
                Spacer(Modifier.weight(1f))
                Text("$" + money(ch.total), color = C.red600, style = Typ.display)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Sp.sm)) {
                // Pay-later and online payment need a connection and no commit in progress.
                // Counter payment below only checks committing, so it stays usable offline.
                AppButton("後付落單", { scope.launch { posScreenPayLaterCommit(committing, cart, serviceType, selectedTable, numberPeople, menuTick) } },
                    Modifier.weight(1f), ButtonVariant.Warning, enabled = online && !committing.value)
                AppButton("線上支付", { scope.launch { posScreenOnlineCommit(committing, cart, serviceType, selectedTable, numberPeople, onlineState) } },
                    Modifier.weight(1f), ButtonVariant.Info, enabled = online && !committing.value)
                // The dialog opens only if canCommit accepts the current cart, service type and
                // table.
                AppButton("櫃檯收款", { if (canCommit(cart, serviceType, selectedTable)) offlineOpen.value = true },
                    Modifier.weight(1f), ButtonVariant.Success, enabled = !committing.value)
            }
        }
    }

    // modMenu is handed to the grid content. While it holds a menu item, this dialog adds the
    // chosen options to the cart and clears it, and dismissing it clears it too.
    modMenu.value?.let { m ->
        ModMenuDialog(m, serviceType, false, { modMenu.value = null }) { a, c -> addToCart(cart, m, a, c); modMenu.value = null }
    }
    if (showTables) TablePicker(selectedTable) { showTables = false }
    if (showDisc) DiscountDialog { showDisc = false }
    // The online branch passes a fresh mutableStateOf holding a copy of the table, so anything
    // written to it inside paidOrderCoroutine does not reach selectedTable.
    if (offlineOpen.value) CounterPayDialog(ch.total, online, committing.value, { offlineOpen.value = false }) { code, amt, print ->
        if (online) scope.launch { paidOrderCoroutine(code, amt, print, committing, cart, serviceType, mutableStateOf<String?>(selectedTable.value), numberPeople, offlineOpen, menuTick) }
        else if (canCommit(cart, serviceType, selectedTable)) {
            // 離線：訂單連同付款方式存入離線佇列，OfflineSync 於網絡恢復後上傳
            OfflineQueue.add(orderParams(cart, serviceType, selectedTable, numberPeople, false) + ("payment_method" to code) + ("paid_amount" to amt),
                cart.joinToString("、") { str(it.menu, "name") + "×" + it.qty }, ch.total,
                if (dine) selectedTable.value else "", payMethodName(code))
            // Closing the dialog, clearing the cart and then the toast all happen only after the
            // order is queued. A failed canCommit leaves the dialog open and the cart intact.
            offlineOpen.value = false
            clearCartAfterOrder(cart, menuTick)
            ToastBus.show("已離線收款 $" + money(ch.total) + "，網絡恢復後自動上傳", "ok")
        }
    }
    // On success the online state and the cart are cleared. On cancel only the online state is
    // cleared, so the cart stays for another attempt.
    onlineState.value?.let { pay ->
        OnlinePayDialog(pay, onlineState, { msg -> onlineState.value = null; clearCartAfterOrder(cart, menuTick); ToastBus.show(msg, "ok") },
            { onlineState.value = null; ToastBus.show("顧客支付已取消", "warn") })
    }
}

/** 菜單卡：圖、品名、價格（按堂食/自取）；估清變灰並標「估清」。 */
@Composable
fun ProductCard(m: JsonObject, onClick: () -> Unit) {
    // Items with is_supply 0 are greyed and tagged, but the card stays clickable.
    val oos = int(m, "is_supply") == 0
    Column(
        Modifier.fillMaxWidth().clip(Rds.card).background(if (oos) C.slate100 else C.white)
            .border(Dim.borderWidth, C.slate200, Rds.card).alpha(if (oos) 0.6f else 1f)
            .clickable(onClick = onClick).padding(Sp.sm),
    ) {
        val img = str(m, "img")
        if (img.isNotEmpty()) {
            AsyncImage(img, Modifier.fillMaxWidth().height(96.dp))
            Spacer(Modifier.height(Sp.sm))
        }
        Text(str(m, "name"), color = C.slate900, style = Typ.title, maxLines = 2)
        Row(verticalAlignment = Alignment.Bottom) {
            Text("$", color = C.amber600, style = Typ.caption)
            // Prices come from menuPrice with the shared service type, so switching dine/take
            // reprices every card.
            Text(money(menuPrice(posServiceType, m)), color = if (oos) C.slate400 else C.amber600, style = Typ.headline)
            Spacer(Modifier.weight(1f))
            if (oos) Text("估清", Modifier.clip(Rds.badge).background(C.slate300).padding(horizontal = Sp.sm, vertical = 2.dp),
                color = C.slate600, style = Typ.caption)
        }
    }
}

/** 購物車一行：品名、規格、單價，− 數量 ＋（減到 0 即移除）。 */
@Composable
private fun PosCartLine(l: CartLine, serviceType: MutableState<String>, onMinus: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(Rds.button).border(Dim.borderWidthThin, C.slate200, Rds.button).padding(Sp.sm),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(str(l.menu, "name"), color = C.slate900, style = Typ.title)
            // The spec line is shown only when elderlyPosSpecDesc returns a non-empty text.
            val spec = elderlyPosSpecDesc(l)
            if (spec.isNotEmpty()) Text(spec, color = C.slate500, style = Typ.caption)
            // The unit price follows the current service type through linePrice.
            Text("每個 $" + money(linePrice(serviceType, l)), color = C.slate500, style = Typ.caption)
        }
        QtyBtn("−", onMinus)
        Text("${l.qty}", Modifier.width(36.dp), color = C.slate900, textAlign = TextAlign.Center, style = Typ.section)
        QtyBtn("＋") { l.qty++ }
    }
}

@Composable
private fun QtyBtn(label: String, onClick: () -> Unit) {
    Box(Modifier.size(36.dp).clip(Rds.badge).background(C.slate100).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Text(label, color = C.slate800, style = Typ.section)
    }
}

@Composable
private fun ChargeRow(label: String, amount: String) {
    Row {
        Text(label, color = C.slate500, style = Typ.body)
        Spacer(Modifier.weight(1f))
        Text(amount, color = C.slate700, style = Typ.body)
    }
}

/** 揀桌：全部桌位 + 今日未清桌、未取消的堂食訂單所佔桌號；就餐中的桌只提示。 */
@Composable
private fun TablePicker(selected: MutableState<String>, onClose: () -> Unit) {
    val seats = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val orders = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    LaunchedEffect(Unit) { seatManageModalLoad(seats, orders) }
    // A table counts as occupied when its order has seat_cleared other than 1 and a status other
    // than 41 or 42. The set collapses several orders on one table into one entry.
    val occupied = orders.value.filter { int(it, "seat_cleared") != 1 && int(it, "status") != 41 && int(it, "status") != 42 }
        .map { str(it, "number_seat") }.toSet()
    val list = seats.value
    // The first lambda only shows a toast naming the table. The second stores the table and closes
    // the picker.
    val cell = PosScreenTableMatrixItem(list, occupied, selected.value,
        { ToastBus.show("桌號 $it 就餐中", "warn") }, { selected.value = it; onClose() })
    ModalShell(onDismiss = onClose, modifier = Modifier.fillMaxWidth(0.6f), title = "請選擇桌號", subtitle = "紅色為就餐中") {
        LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.fillMaxSize().padding(Sp.md),
            verticalArrangement = Arrangement.spacedBy(Sp.sm), horizontalArrangement = Arrangement.spacedBy(Sp.sm)) {
            // Items are keyed by the table's name field.
            items(list.size, key = PosScreenTableMatrixKey({ str(it, "name") }, list),
                contentType = PosScreenTableMatrixContentType(PosScreenTableMatrixContentTypeDefault, list)) { with(cell) { invoke(it) } }
        }
    }
}

/** 整單折扣：金額與原因寫入 AppState.discAmt / discReason（落單後、登出時清零）。 */
@Composable
private fun DiscountDialog(onClose: () -> Unit) {
    // Only a positive stored amount is prefilled, so 0 shows as a blank field.
    var amt by remember { mutableStateOf(if (AppState.discAmt.value > 0) AppState.discAmt.value.toString() else "") }
    var reason by remember { mutableStateOf(AppState.discReason.value) }
    ModalShell(onDismiss = onClose, modifier = Modifier.fillMaxWidth(0.5f), title = "整單折扣",
        footer = {
            Box(Modifier.padding(Sp.md)) {
                AppButton("確定折扣", {
                    // Blank or non-numeric input such as "abc" becomes 0.0, which hides the
                    // discount row and unselects the chip, since both check for values above 0.
                    AppState.discAmt.value = amt.trim().toDoubleOrNull() ?: 0.0
                    AppState.discReason.value = reason.trim()
                    onClose()
                }, Modifier.fillMaxWidth())
            }
        }) {
        Column(Modifier.padding(Sp.lg), verticalArrangement = Arrangement.spacedBy(Sp.md)) {
            SearchField(amt, { amt = it }, "折扣金額", Modifier.fillMaxWidth())
            SearchField(reason, { reason = it }, "折扣原因", Modifier.fillMaxWidth())
        }
    }
}

/** 櫃檯收款：付款方式、實收金額、是否列印。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CounterPayDialog(due: Double, online: Boolean, busy: Boolean, onDismiss: () -> Unit, onPay: (String, Double, Boolean) -> Unit) {
    // Payment method starts at "91", the first of the six codes listed below.
    var method by remember { mutableStateOf("91") }
    var amount by remember { mutableStateOf("%.2f".format(Locale.US, due)) }
    var print by remember { mutableStateOf(true) }
    ModalShell(onDismiss = onDismiss, modifier = Modifier.fillMaxWidth(0.5f), title = "線下櫃檯收款",
        subtitle = if (online) null else "離線：訂單先存本機，網絡恢復後自動上傳",
        footer = {
            Box(Modifier.padding(Sp.md)) {
                // A blank or unparsable amount falls back to the full amount due.
                AppButton("確認收款", { onPay(method, amount.trim().toDoubleOrNull() ?: due, print) },
                    Modifier.fillMaxWidth(), ButtonVariant.Success, enabled = !busy)
            }
        }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Sp.lg), verticalArrangement = Arrangement.spacedBy(Sp.md)) {
            Text("應收 $" + money(due), color = C.red600, style = Typ.display)
            SectionHeader("付款方式")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Sp.sm), verticalArrangement = Arrangement.spacedBy(Sp.sm)) {
                listOf("91", "92", "93", "94", "95", "96").forEach { c -> AppChip(payMethodName(c), method == c) { method = c } }
            }
            SectionHeader("實收金額")
            SearchField(amount, { amount = it }, "實收金額", Modifier.fillMaxWidth())
            // The print toggle appears only online. The offline branch in PosScreen ignores the
            // print flag.
            if (online) AppChip("列印收據", print) { print = !print }
        }
    }
}

/** 線上支付：金額與支付連結；每 3 秒自動查詢，亦可手動查詢或取消交易。 */
@Composable
private fun OnlinePayDialog(pay: OnlinePay, onlineState: MutableState<OnlinePay?>, onDone: (String) -> Unit, onCancelled: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on pay, so a new payment starts with a fresh finished flag and polling job.
    val finished = remember(pay) { mutableStateOf(false) }
    val pollJob = remember(pay) { mutableStateOf<Job?>(null) }
    LaunchedEffect(pay) {
        // The effect's own Job is stored so the manual query helper receives the running poll.
        pollJob.value = coroutineContext[Job]
        onlinePayPollCoroutine(pay, onDone, onCancelled, finished)
    }
    // 須查詢到結果或取消交易才關閉
    ModalShell(onDismiss = {}, modifier = Modifier.fillMaxWidth(0.5f), title = "等待顧客掃碼支付", subtitle = "單號 ${pay.otn}",
        footer = {
            Row(Modifier.padding(Sp.md), horizontalArrangement = Arrangement.spacedBy(Sp.sm)) {
                AppButton("取消交易", { scope.launch { cancelOnlinePayCoroutine(pay, onlineState) } },
                    Modifier.weight(1f), ButtonVariant.OutlineDanger)
                AppButton("已付款？查詢", { scope.launch { onlinePayResultCoroutine(pay, onDone, onCancelled, finished, pollJob) } },
                    Modifier.weight(1f))
            }
        }) {
        Column(Modifier.padding(Sp.lg), verticalArrangement = Arrangement.spacedBy(Sp.md)) {
            Text("應付 $" + money(pay.total), color = C.red600, style = Typ.display)
            Text("請顧客打開以下支付連結付款，付款後自動完成：", color = C.slate500, style = Typ.body)
            // A null or empty URL shows a placeholder text instead of a blank line.
            Text(pay.url.orEmpty().ifEmpty { "未取得支付連結" }, color = C.blue600, style = Typ.title)
        }
    }
}
