/*
 * Backs the staff daily-supply screen. It lists every item per category (including inactive ones)
 * and edits the selected item's special price, today's stock, default stock and warning level, or
 * puts it on or off the shelf. loadSupply fills the category list and a menu_id→DailyRow map.
 * effStock and isSoldOut derive each card's stock and sold-out tag from that map. The panel's four
 * text states are shared between the card content and the save action. A successful save or shelf
 * change calls bumpMenuSyncTick, and the screen then reloads its own data.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

// ── 日常供應：按分類列出全部餐品（含已下架），設定今日特價 / 庫存 / 預設庫存 / 預警，上架 / 下架 ──

/** 今日庫存：有每日供應行用其 stock，否則用品項本身的 stock；null = 不限。 */
fun effStock(daily: MutableState<Map<Int, DailyRow>>, m: JsonObject): Int? {
    // A daily row takes precedence even when its stock is null. Row stock null with item stock "5"
    // gives null (unlimited). Without a row, "12.0" gives 12 and non-numeric text gives null.
    val row = daily.value[int(m, "menu_id")]
    return if (row != null) row.stock else str(m, "stock").toDoubleOrNull()?.toInt()
}

/** 估清：is_supply 為 0，或今日庫存為 0。 */
fun isSoldOut(daily: MutableState<Map<Int, DailyRow>>, m: JsonObject): Boolean =
    int(m, "is_supply") == 0 || effStock(daily, m) == 0

/** 點選餐品後填入右邊面板；空白 = 無特價 / 不限 / 不設。 */
fun fillPanel(
    daily: MutableState<Map<Int, DailyRow>>, pSpecial: MutableState<String>, pStock: MutableState<String>,
    pDefaultStock: MutableState<String>, pThreshold: MutableState<String>, m: JsonObject,
) {
    // The special goes through BigDecimal so trailing zeros are dropped without exponent notation:
    // 12.50 becomes "12.5" and 100.0 becomes "100" rather than "1E+2". No row or no special gives
    // "".
    pSpecial.value = daily.value[int(m, "menu_id")]?.special?.toBigDecimal()?.stripTrailingZeros()?.toPlainString().orEmpty()
    // Unlimited (null) stock shows as an empty field, matching the "blank = unlimited" hint.
    pStock.value = effStock(daily, m)?.toString().orEmpty()
    pDefaultStock.value = str(m, "default_stock")
    pThreshold.value = str(m, "warn_stock")
}

/** 讀菜單分類及今日每日供應行（menu_id → DailyRow）。 */
private suspend fun loadSupply(cats: MutableState<List<JsonObject>>, daily: MutableState<Map<Int, DailyRow>>) {
    // Categories are replaced first. If the daily request returns null, the previous daily map is
    // kept.
    cats.value = loadMenuCats()
    Api.apiData("/menu/getDailyListForStaff")?.let { d ->
        daily.value = JsonArr(d, "list").filter { it.isJsonObject }.map { it.asJsonObject }.associate { o ->
            int(o, "menu_id") to DailyRow(str(o, "special_price").toDoubleOrNull(), str(o, "stock").toDoubleOrNull()?.toInt())
        }
    }
}

/** 保存所選餐品的日常供應：空白送 null，非數字先提示不送；成功後重讀，並令點餐重讀菜單。 */
suspend fun saveSupply(
    selected: MutableState<JsonObject?>, pSpecial: MutableState<String>, pStock: MutableState<String>,
    pDefaultStock: MutableState<String>, pThreshold: MutableState<String>,
    daily: MutableState<Map<Int, DailyRow>>, cats: MutableState<List<JsonObject>>,
) {
    // Nothing is saved when no item is selected.
    val m = selected.value ?: return
    val special = pSpecial.value.trim()
    val stocks = listOf(pStock, pDefaultStock, pThreshold).map { it.value.trim() }
    // The special price may be any decimal, but the three stock fields must be integers, so "3.5"
    // in stock is rejected. Blank fields pass the check.
    if ((special.isNotEmpty() && special.toDoubleOrNull() == null) || stocks.any { it.isNotEmpty() && it.toIntOrNull() == null }) {
        ToastBus.show("請輸入數字（庫存須為整數）", "warn"); return
    }
    // Blank fields are sent as null, clearing that setting on the item.
    val r = Api.api("/menu/postModifyForDailyForStaff", mapOf(
        "menu_id" to int(m, "menu_id"), "special_price" to special.toDoubleOrNull(),
        "stock" to stocks[0].toIntOrNull(), "default_stock" to stocks[1].toIntOrNull(), "warn_stock" to stocks[2].toIntOrNull(),
    ))
    // Success needs both an Ok result and code 200. Otherwise the server message is shown, or the
    // fallback text when it is empty or the call did not succeed.
    if (r is ApiResult.Ok && r.code == 200) {
        ToastBus.show("「${str(m, "name")}」已保存", "ok")
        loadSupply(cats, daily)
        bumpMenuSyncTick()
    } else ToastBus.show("保存失敗：" + (if (r is ApiResult.Ok) r.msg.ifEmpty { "接口異常" } else "接口異常"))
}

/** 上架（1）/ 下架（0）所選餐品；成功時令點餐重讀菜單並回傳 true。 */
suspend fun setShelfStatus(selected: MutableState<JsonObject?>, status: Int): Boolean {
    val m = selected.value ?: return false
    // status 1 is treated as putting the item on the shelf, and any other value as taking it off,
    // for the toast wording.
    val act = if (status == 1) "上架" else "下架"
    val r = Api.api("/menu/postModifyForStatusForStaff", mapOf("menu_id" to int(m, "menu_id"), "status" to status))
    if (r is ApiResult.Ok && r.code == 200) {
        ToastBus.show("「${str(m, "name")}」已$act", "ok")
        bumpMenuSyncTick()
        return true
    }
    ToastBus.show("${act}失敗：" + (if (r is ApiResult.Ok) r.msg.ifEmpty { "接口異常" } else "接口異常"))
    return false
}

/** 小標籤（已下架 / 估清）。 */
@Composable
private fun Tag(text: String, bg: Color) {
    Box(Modifier.clip(Rds.tag).background(bg).padding(horizontal = Sp.sm, vertical = 2.dp)) {
        Text(text, style = Typ.tiny, color = Semantic.onDark)
    }
}

/** 餐品卡：名稱、價錢（有特價顯示特價）、今日庫存、已下架 / 估清；選中時藍框。 */
@Composable
fun MenuCard(m: JsonObject, row: DailyRow?, stock: Int?, soldOut: Boolean, isSelected: Boolean, onClick: () -> Unit) {
    // Any status other than 1 mutes the name and adds the inactive tag. An item can carry both the
    // sold-out and inactive tags.
    val off = int(m, "status") != 1
    val special = row?.special
    Column(
        Modifier.fillMaxWidth().clip(Rds.card)
            .background(if (isSelected) Semantic.primaryLight else Semantic.neutralSurface)
            .border(Dim.borderWidth, if (isSelected) Semantic.primary else Semantic.neutralBorder, Rds.card)
            .clickable(onClick = onClick).padding(Sp.md),
    ) {
        Text(str(m, "name"), style = Typ.title, color = if (off) Semantic.neutralTextMuted else Semantic.neutralText, maxLines = 2)
        Spacer(Modifier.height(Sp.xs))
        // A daily special replaces the base price and switches its colour to danger.
        Text(if (special != null) "特價 $" + money(special) else "$" + money(num(m, "price")),
            style = Typ.body, color = if (special != null) Semantic.danger else C.amber600)
        Spacer(Modifier.height(Sp.xs))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Sp.xs)) {
            Text("庫存 " + (stock?.toString() ?: "不限"), style = Typ.caption, color = Semantic.neutralTextSecondary)
            Spacer(Modifier.weight(1f))
            if (soldOut) Tag("估清", Semantic.danger)
            if (off) Tag("已下架", C.slate500)
        }
    }
}

/** 面板輸入欄：標籤在欄內，輸入時仍看得到；空白時顯示提示。 */
@Composable
private fun SupplyField(label: String, state: MutableState<String>, hint: String) {
    // The decimal keyboard only limits the input method. saveSupply still validates the text.
    BasicTextField(
        value = state.value, onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth().height(Dim.inputHeight).clip(Rds.button)
            .background(Semantic.neutralSurface)
            .border(Dim.borderWidth, Semantic.neutralBorderDark, Rds.button)
            .padding(horizontal = Sp.md),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        textStyle = TextStyle(color = Semantic.neutralText, fontSize = 14.sp),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, modifier = Modifier.width(72.dp), color = Semantic.neutralTextSecondary, style = Typ.caption)
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint sits under the input and shows only while the field is empty.
                    if (state.value.isEmpty()) Text(hint, color = Semantic.neutralTextMuted, style = Typ.body)
                    inner()
                }
            }
        },
    )
}

/**
 * 日常供應頁：左邊分類 chip 與餐品卡（含已下架），右邊所選餐品的今日特價、庫存、預設庫存、預警，
 * 保存與上架 / 下架。session 變更（重新登入）時重讀。
 */
@Composable
fun ProductScreen(session: Int) {
    val scope = rememberCoroutineScope()
    // These holders are not keyed on session. A new session triggers a reload but keeps the
    // current selection, panel text and category index.
    val cats = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val daily = remember { mutableStateOf<Map<Int, DailyRow>>(emptyMap()) }
    val selected = remember { mutableStateOf<JsonObject?>(null) }
    val pSpecial = remember { mutableStateOf("") }
    val pStock = remember { mutableStateOf("") }
    val pDefaultStock = remember { mutableStateOf("") }
    val pThreshold = remember { mutableStateOf("") }
    var catIdx by remember { mutableIntStateOf(0) }

    LaunchedEffect(session) { loadSupply(cats, daily) }

    // getOrNull keeps a stale index, e.g. catIdx 3 after a reload returns two categories, from
    // throwing.
    val list = cats.value.getOrNull(catIdx).JsonArr("list").filter { it.isJsonObject }.map { it.asJsonObject }
    Row(Modifier.fillMaxSize().background(Semantic.neutralBg)) {
        Column(Modifier.weight(0.6f).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(Sp.md),
                horizontalArrangement = Arrangement.spacedBy(Sp.sm),
            ) {
                cats.value.forEachIndexed { i, c -> AppChip(str(c, "name"), i == catIdx) { catIdx = i } }
            }
            if (list.isEmpty()) EmptyBox("暫無餐品")
            else {
                // The panel states are passed to the card content so that a tapped card can fill
                // the fields.
                val content = ProductItemContent(list, daily, selected, pSpecial, pStock, pDefaultStock, pThreshold)
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(168.dp), modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Sp.md, end = Sp.md, bottom = Sp.md),
                    verticalArrangement = Arrangement.spacedBy(Sp.sm), horizontalArrangement = Arrangement.spacedBy(Sp.sm),
                ) {
                    items(list.size, contentType = ProductItemContentType(ProductItemContentTypeDefault, list)) { content.invoke(this, it) }
                }
            }
        }
        Column(
            Modifier.weight(0.4f).fillMaxHeight().background(Semantic.neutralSurface).padding(Sp.lg),
            verticalArrangement = Arrangement.spacedBy(Sp.md),
        ) {
            val sel = selected.value
            if (sel == null) EmptyBox("請先點選左邊的餐品")
            else {
                SectionHeader("「${str(sel, "name")}」今日供應")
                SupplyField("特價", pSpecial, "空白 = 無特價")
                SupplyField("今日庫存", pStock, "空白 = 不限")
                SupplyField("預設庫存", pDefaultStock, "空白 = 不設")
                SupplyField("預警", pThreshold, "空白 = 不設")
                AppButton("保存", { scope.launch { saveSupplyJob(selected, pSpecial, pStock, pDefaultStock, pThreshold, daily, cats) } },
                    Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(Sp.sm)) {
                    // Data reloads only when the shelf change reports success.
                    AppButton("上架", { scope.launch { if (setShelfActive(selected)) loadSupply(cats, daily) } },
                        Modifier.weight(1f), ButtonVariant.Success)
                    AppButton("下架", { scope.launch { if (setShelfInactive(selected)) loadSupply(cats, daily) } },
                        Modifier.weight(1f), ButtonVariant.OutlineDanger)
                }
            }
        }
    }
}
