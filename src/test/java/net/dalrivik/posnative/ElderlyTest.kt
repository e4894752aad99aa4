package net.dalrivik.posnative

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Large-font mode — PIN login, ordering, options picker, mode switch, logout; price and charges rules. */
class ElderlyTest : AppTest() {
    override fun beforeLaunch() {
        backend.setStore("elderly_mode", 1)
        // the store as checkAuth caches it (PosCache "store_json"), kept across logout in this mode
        prefs("poscache").edit().putString("store_json", api("/store/getInfoForStaff")["info"].toString()).commit()
    }

    private fun pinLogin(name: String = "陳大文", pin: String = "1111") {
        waitText("大字模式登入")
        click(name)
        pin.forEach { click(it.toString()) }
        click("登入")
        waitText("$STORE  $name")
    }

    private fun tap(text: String, i: Int) { ui.onAllNodesWithText(text)[i].performClick(); ui.waitForIdle() }

    // PIN login: refusals (no staff, no PIN, wrong PIN), 清除/刪除, then the large ordering screen
    @Test fun loginByPin() {
        waitText("李小美")
        assertTrue(has(STORE))
        click("登入")
        waitText("請先揀選員工")
        click("陳大文"); click("登入")
        waitText("請輸入 PIN")
        click("9"); click("登入")
        waitText("PIN 錯誤")
        click("清除")
        "11112".forEach { click(it.toString()) }
        click("刪除")
        click("登入")
        waitText("$STORE  陳大文")
        assertTrue(PersistCookieJar.hasToken())
    }

    // ordering: dine-in needs a seat; pay later (seat, people, cover + 10%), then take-away paid in cash
    @Test fun orderPayLaterThenCash() {
        pinLogin()
        click("招牌飯麵"); click("叉燒飯")
        waitText("每個 $48.00")
        click("落單"); click("後付")
        waitToast("堂食請先選擇桌號")
        assertTrue(backend.orders().isEmpty() && AppState.cart.size == 1)
        click("A1")
        tap("＋", 0)                       // 人數 2
        click("落單")
        waitText("應收 $56.80")
        click("後付")
        waitToast("落單成功（後付）")
        val later = backend.orders().single()
        assertEquals(listOf(1, 1, 2), listOf(later["type"].asInt, later["is_pay_later"].asInt, later["number_people"].asInt))
        assertEquals("A1", later["number_seat"].asString)
        assertEquals(56.8, later["total_amount"].asDouble, 0.001)
        val item = later.getAsJsonArray("items")[0].asJsonObject
        assertEquals("叉燒飯" to 1, item["name"].asString to item["quantity"].asInt)
        assertTrue(AppState.cart.isEmpty())

        click("外賣"); click("小食"); click("西多士")
        tap("＋", 0)                       // 外賣無人數，只有購物車行的 ＋
        click("落單")
        waitText("應收 $52.00")
        assertTrue(ui.onAllNodesWithText("後付").fetchSemanticsNodes().isEmpty())
        click("現金收款")
        waitToast("線下櫃檯已入賬 $52.00")
        val cash = backend.orders()[1]
        assertEquals(listOf(2, 0, 2), listOf(cash["type"].asInt, cash["is_pay_later"].asInt, cash.getAsJsonArray("items")[0].asJsonObject["quantity"].asInt))
        assertEquals("91" to 52.0, cash["payment_method"].asString to cash["paid_amount"].asDouble)
        assertEquals("", cash["number_seat"].asString)
    }

    // menu cards: sold-out toast, required options through the picker (large), plain item straight in, − removes the last one
    @Test fun menuCardsAndPicker() {
        api("/menu/postModifyForDailyForStaff", """{"menu_id":101,"default_stock":20,"stock":0}""")
        pinLogin()
        waitText("估清")
        click("叉燒飯")
        waitToast("「叉燒飯」今日已估清")
        assertTrue(AppState.cart.isEmpty())
        click("港式飲品"); click("港式奶茶")
        waitText("選擇規格")
        click("加入")
        waitToast("請選擇「溫度」")
        click("凍")
        waitText("冰量")
        click("加入")
        waitToast("請選擇「冰量」")
        click("走冰")
        waitText("單價 $23.00")
        click("加入")
        waitText("凍、走冰")
        click("外賣")
        waitText("每個 $21.00")
        click("凍檸茶")
        waitText("每個 $20.00")
        tap("−", 1)                        // 凍檸茶 qty 1 → removed
        ui.waitUntil(5_000) { AppState.cart.size == 1 }
        click("落單"); click("現金收款")
        waitToast("線下櫃檯已入賬 $21.00")
        val item = backend.orders().single().getAsJsonArray("items").single().asJsonObject
        assertEquals("凍(走冰)" to 21.0, item["spec"].asString to item["price"].asDouble)
    }

    // mode switch: large login → standard login → standard screens → 轉返大字模式 → 標準模式 again
    @Test fun switchToStandardAndBack() {
        waitText("大字模式登入")
        click("轉用標準模式")
        login()
        waitText("轉返大字模式")
        assertTrue(has("而家係標準模式"))
        click("轉返大字模式")
        waitText("$STORE  陳大文")
        click("標準模式")
        waitText("轉返大字模式")
        assertFalse(has("大字模式登入"))
    }

    // logout: back to the large login with the roster (store kept, also after a restart), cart and staff cleared
    @Test fun logoutReturnsToLargeLogin() {
        pinLogin()
        click("叉燒飯")
        click("登出")
        waitText("大字模式登入"); waitText("李小美")
        assertTrue(has("陳大文") && has(STORE))
        assertTrue(AppState.cart.isEmpty() && AppState.staffName.isEmpty() && !PersistCookieJar.hasToken())
        ui.activityRule.scenario.recreate()
        pinLogin("李小美", "2222")
    }

    // unit price: base by service type (special price wins), multi-level attrs, combos × qty; spec text
    @Test fun unitPriceRules() {
        val dine = mutableStateOf("dine"); val take = mutableStateOf("take")
        val tea = json("""{"menu_id":103,"name":"港式奶茶","price":20,"price_take":18,"special_price":null}""")
        val attrs = mapOf(1L to listOf(OptVal(2, "凍", 2.0, mapOf(2L to listOf(OptVal(5, "走冰", 1.0))))))
        val combos = mapOf(1L to listOf(OptVal(21, "熱奶茶", 8.0, qty = 2)))
        val line = CartLine(tea, 1, attrs, combos)
        assertEquals(39.0, elderlyPosUnitPrice(dine, line), 0.001)
        assertEquals(37.0, elderlyPosUnitPrice(take, line), 0.001)
        assertEquals(18.0, linePrice(take, CartLine(tea, 3, emptyMap(), emptyMap())), 0.001)
        assertEquals("凍、走冰、熱奶茶×2", elderlyPosSpecDesc(line))
        tea.addProperty("special_price", 15)
        assertEquals(34.0, elderlyPosUnitPrice(take, line), 0.001)
        assertEquals(34.0, linePrice(dine, line), 0.001)
    }

    // charges: cover per person and 10% service for dine-in, none for take-away; discount floors the total at 0
    @Test fun chargesRules() {
        waitText("大字模式登入")                // AppState.store is the cached store: cover 2, service 10%
        val rice = json("""{"menu_id":101,"price":48,"price_take":46}""")
        val cart = listOf(CartLine(rice, 2, emptyMap(), emptyMap()))
        val ch = charges(cart, mutableStateOf("dine"), mutableStateOf(3))
        assertEquals(ECharges(6.0, 9.6, 111.6), ECharges(ch.cover, ch.svc, ch.total))
        val t = charges(cart, mutableStateOf("take"), mutableStateOf(3))
        assertEquals(ECharges(0.0, 0.0, 92.0), ECharges(t.cover, t.svc, t.total))
        AppState.discAmt.value = 200.0
        assertEquals(0.0, dueAmount(cart, mutableStateOf("dine"), mutableStateOf(1)), 0.001)
        AppState.discAmt.value = 0.0
    }
}
