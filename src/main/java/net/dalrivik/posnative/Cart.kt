/*
 * Holds the ordering logic shared by the standard and large-font screens: pricing from menu JSON
 * and nested option maps, merging cart lines, fees, order parameters, checks, order creation and
 * menu loading. A unit price is the menu price plus every selected option's price times qty, at
 * all depths, rounded to cents. A commit goes canCommit, then createOrder, then
 * clearCartAfterOrder, which clears the cart and discount and bumps menuTick so screens keyed on
 * it reload. Fees and the total read the store and discount held in AppState at call time.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.roundToLong

// ── 點餐共用：菜單、購物車、費用、落單（標準與大字模式共用） ──

private fun round2(d: Double): Double = (d * 100).roundToLong() / 100.0

/** 品名。 */
fun elderlyMenuName(m: JsonObject): String = str(m, "name")

/** 單品基本價：有今日特價用特價，否則堂食 price、自取 price_take。 */
fun menuPrice(serviceType: State<String>, m: JsonObject): Double {
    // A Gson JsonNull is not a primitive, so an explicit null special_price falls through to the
    // normal price.
    val special = m.get("special_price")
    if (special != null && special.isJsonPrimitive) return special.asDouble
    // Only the exact value "take" selects price_take; any other service type, "dine" included,
    // uses price.
    return if (serviceType.value == "take") num(m, "price_take", num(m, "price")) else num(m, "price")
}

/** 選項加價：每個選中項 price × qty，連同下一級屬性。 */
private fun optsPrice(groups: Map<Long, List<OptVal>>): Double =
    groups.values.sumOf { list -> list.sumOf { it.price * it.qty + optsPrice(it.subAttrs) } }

/** 購物車一行的單價：基本價 + 屬性 + 套餐加價。 */
fun linePrice(serviceType: State<String>, l: CartLine): Double =
    round2(menuPrice(serviceType, l.menu) + optsPrice(l.attrs) + optsPrice(l.combos))

/**
 * Same result as linePrice, under the name the large-font cart uses.
 */
fun elderlyPosUnitPrice(serviceType: State<String>, l: CartLine): Double = linePrice(serviceType, l)

/**
 * Lists names depth first, each option followed by its sub-attributes; an option "Rice" with qty 2
 * and sub-option "Less" gives "Rice×2", "Less".
 */
private fun optNames(groups: Map<Long, List<OptVal>>): List<String> =
    groups.values.flatten().flatMap { listOf(it.name + (if (it.qty > 1) "×${it.qty}" else "")) + optNames(it.subAttrs) }

/** 規格文字：屬性（含下一級）與套餐項，以「、」相連；無則空字串。 */
fun elderlyPosSpecDesc(l: CartLine): String = (optNames(l.attrs) + optNames(l.combos)).joinToString("、")

/** 有必選的屬性組或套餐組時，需先開選項視窗。 */
fun hasRequiredOpts(m: JsonObject): Boolean =
    (m.JsonArr("attrs") + m.JsonArr("combos")).any { it.isJsonObject && int(it.asJsonObject, "required") == 1 }

/**
 * Groups are sorted by id so map order does not matter, while options inside a group keep their
 * list order; {3: [id 7, qty 1]} gives "3:7x1()".
 */
private fun optKey(groups: Map<Long, List<OptVal>>): String =
    groups.entries.sortedBy { it.key }.joinToString(";") { (g, l) -> "$g:" + l.joinToString(",") { "${it.id}x${it.qty}(" + optKey(it.subAttrs) + ")" } }

/** 加入購物車：同一品項且選項相同則數量 +1，否則新增一行。 */
fun addToCart(cart: SnapshotStateList<CartLine>, m: JsonObject, attrs: Map<Long, List<OptVal>>, combos: Map<Long, List<OptVal>>) {
    // Lines merge only when menu_id and both option keys all match, and only the first such line
    // is bumped.
    val same = cart.firstOrNull {
        int(it.menu, "menu_id") == int(m, "menu_id") && optKey(it.attrs) == optKey(attrs) && optKey(it.combos) == optKey(combos)
    }
    if (same != null) same.qty++ else cart.add(CartLine(m, 1, attrs, combos))
}

/** 費用：堂食收茶位（每位 cover_charge）與服務費（小計 × service_charge_rate%）；自取皆 0；扣除折扣後不低於 0。 */
fun charges(cart: List<CartLine>, serviceType: State<String>, numberPeople: State<Int>): Charges {
    // Subtotal is each line's rounded unit price times its qty: 12.5 × 2 + 8 × 1 = 33.0.
    val subtotal = round2(cart.sumOf { linePrice(serviceType, it) * it.qty })
    val dine = serviceType.value != "take"
    // With cover_charge 3 and 4 people, cover is 12.0.
    val cover = if (dine) round2(num(AppState.store, "cover_charge") * numberPeople.value) else 0.0
    // The rate is a percentage: subtotal 33 at rate 10 gives 3.3.
    val svc = if (dine) round2(subtotal * num(AppState.store, "service_charge_rate") / 100) else 0.0
    // Only the total is floored at zero; 33 + 12 + 3.3 − 50 gives 0.0, while cover and svc keep
    // their values.
    return Charges(cover, svc, round2((subtotal + cover + svc - AppState.discAmt.value).coerceAtLeast(0.0)))
}

/** 應收金額。 */
fun dueAmount(cart: List<CartLine>, serviceType: State<String>, numberPeople: State<Int>): Double =
    charges(cart, serviceType, numberPeople).total

/**
 * Group ids are dropped; each option becomes id, qty and its nested attrs in the same shape.
 */
private fun optParams(groups: Map<Long, List<OptVal>>): List<Map<String, Any?>> =
    groups.values.flatten().map { mapOf("id" to it.id, "qty" to it.qty, "attrs" to optParams(it.subAttrs)) }

/** 落單參數（線上落單與離線佇列共用）。 */
fun orderParams(cart: List<CartLine>, serviceType: State<String>, selectedTable: State<String?>, numberPeople: State<Int>, payLater: Boolean): Map<String, Any?> {
    // Dine-in sends type 1 and the table, with null as ""; takeaway sends type 2 and an empty
    // seat.
    val dine = serviceType.value != "take"
    return mapOf(
        "type" to (if (dine) 1 else 2),
        "number_seat" to (if (dine) selectedTable.value.orEmpty() else ""),
        "number_people" to numberPeople.value,
        "is_pay_later" to (if (payLater) 1 else 0),
        "discount_amount" to AppState.discAmt.value,
        "discount_reason" to AppState.discReason.value,
        "items" to cart.map { l ->
            mapOf("menu_id" to int(l.menu, "menu_id"), "quantity" to l.qty,
                "attrs" to optParams(l.attrs), "combos" to optParams(l.combos))
        },
    )
}

/** 落單前的檢查；不通過時 toast 並回傳 false。 */
fun canCommit(cart: List<CartLine>, serviceType: State<String>, selectedTable: State<String?>): Boolean {
    // The cart is checked first, so an empty cart never reaches the table check; takeaway skips
    // the table check.
    if (cart.isEmpty()) { ToastBus.show("請先選擇餐品", "warn"); return false }
    if (serviceType.value != "take" && selectedTable.value.isNullOrEmpty()) { ToastBus.show("堂食請先選擇桌號", "warn"); return false }
    return true
}

/** 建立訂單，成功回傳 out_trade_no；失敗 toast 並回傳 null。 */
suspend fun createOrder(
    cart: List<CartLine>, serviceType: State<String>, selectedTable: State<String?>,
    numberPeople: State<Int>, payLater: Boolean,
): String? {
    // createOrder repeats the commit checks, so a caller may skip canCommit.
    if (!canCommit(cart, serviceType, selectedTable)) return null
    val d = Api.apiData("/order/postCreateForStaff", orderParams(cart, serviceType, selectedTable, numberPeople, payLater)) {
        ToastBus.show("落單失敗：$it")
    }
    // An empty out_trade_no is also returned as null, so callers see it the same as a failure.
    return str(d?.getAsJsonObject("info"), "out_trade_no").ifEmpty { null }
}

/** 落單後：清空購物車與折扣，並令菜單重讀（庫存/估清）。 */
fun clearCartAfterOrder(cart: SnapshotStateList<CartLine>, menuTick: MutableIntState) {
    cart.clear()
    AppState.discAmt.value = 0.0
    AppState.discReason.value = ""
    // Screens key their menu, seat, table and people state on menuTick, so this bump reloads and
    // resets them.
    menuTick.intValue++
}

/** 查一次線上支付狀態：回傳訂單 status（0 未付；41/42 已取消；其他 ≥1 已付）；查詢失敗回 0。 */
suspend fun pollOnlinePayOnce(pay: OnlinePay): Int =
    int(Api.apiData("/order/getInfoByOutTradeNoForStaff", mapOf("out_trade_no" to pay.otn))?.getAsJsonObject("info"), "status")

/**
 * 讀菜單分類（每類 list 為品項）：線上取得後按門店快取（版本不同才重寫），離線或失敗時讀快取。
 */
suspend fun loadMenuCats(): List<JsonObject> {
    val storeId = str(AppState.store, "store_id")
    val d = Api.apiData("/menu/getListForStaff")
    val json = if (d != null) {
        val ver = str(d, "ver")
        // The cache is rewritten when the server version differs or nothing is cached; otherwise
        // the online data is used without writing.
        if (ver != PosCache.menuVer(storeId) || PosCache.readMenuJson(storeId) == null) PosCache.writeMenu(storeId, d.toString(), ver)
        d
    } else PosCache.readMenuJson(storeId)?.let { try { JsonParser.parseString(it).asJsonObject } catch (e: Exception) { null } }
    // Entries that are not JSON objects are dropped.
    return json.JsonArr("list").filter { it.isJsonObject }.map { it.asJsonObject }
}
