package net.dalrivik.posnative

import android.net.ConnectivityManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The ordering screen: pay later, counter, online and offline payment, menu sync, and the rules they rest on. */
class PosTest : AppTest() {
    private fun last() = backend.orders().last()

    /** 港式奶茶 through its required 溫度 → 冰量 options. */
    private fun addIcedTea() {
        click("港式飲品"); click("港式奶茶")
        waitText("選擇規格")
        click("凍"); click("走冰"); click("加入")
        waitText("凍、走冰")
    }

    // job: the menu card's picture is fetched from the stand-in by its thumb URL into the disk cache, a missing one
    // (404) is not cached; two items (one with options), dine-in table, pay later → the backend holds lines, prices and table
    @Test fun payLaterOrder() {
        loginToMain()
        val pic = imgCacheFile(ui.activity, backend.url + "/storage/menu/thumb/101.png")
        ui.waitUntil(20_000) { pic.isFile && pic.readBytes().contentEquals(File("stubs/storage/menu/101.png").readBytes()) }
        val missing = backend.url + "/storage/menu/thumb/999.png"
        loadAsyncImage(missing, ui.activity, mutableStateOf(null))
        assertFalse(imgCacheFile(ui.activity, missing).exists())
        click("叉燒飯")
        addIcedTea()
        waitText("每個 $23.00")
        click("選擇桌號"); click("A1")
        waitText("桌號 A1")
        waitText("$80.10")
        click("後付落單")
        waitToast("落單成功（後付）已推送廚房！")
        waitText("購物車為空")
        val o = last()
        assertEquals("A1", o["number_seat"].asString)
        assertEquals(1, o["is_pay_later"].asInt)
        assertEquals(80.1, o["total_amount"].asDouble, 0.001)
        val items = o.getAsJsonArray("items").map { it.asJsonObject }
        assertEquals(listOf("叉燒飯" to 48.0, "港式奶茶" to 23.0), items.map { it["name"].asString to it["price"].asDouble })
        assertEquals("凍(走冰)", items[1]["spec"].asString)
    }

    // job: counter payment (take-away price, 八達通, receipt printed)
    @Test fun counterPayment() {
        loginToMain()
        click("自取"); click("小食"); click("西多士")
        waitText("每個 $26.00")
        click("櫃檯收款")
        waitText("應收 $26.00")
        click("八達通"); click("確認收款")
        waitToast("線下櫃檯已入賬 $26.00 已發送收據/標籤列印")
        val o = last()
        assertEquals(2, o["type"].asInt)
        assertEquals("92", o["payment_method"].asString)
        assertEquals(26.0, o["paid_amount"].asDouble, 0.001)
        assertEquals(listOf(o["out_trade_no"].asString), backend.printJobs)
        assertTrue(AppState.cart.isEmpty())
    }

    // job: online payment: unpaid query, then the payment stand-in marks it paid and the poll closes it
    @Test fun onlinePaymentPaid() {
        loginToMain()
        click("自取"); click("小食"); click("西多士")
        click("線上支付")
        waitText("等待顧客掃碼支付")
        val otn = last()["out_trade_no"].asString
        assertTrue(has("應付 $26.00") && has("${backend.url}/pay/$otn"))
        click("已付款？查詢")
        waitToast("顧客尚未完成支付")
        assertTrue(backend.markOnlinePaid(otn))
        waitToast("顧客支付成功！", 15_000)
        waitText("購物車為空")
        assertEquals(21, backend.order(otn)!!["status"].asInt)
    }

    // job: online payment cancelled at the counter (取消交易) and by the customer (poll sees 41); the cart stays;
    // a cancel that fails (backend unreachable) keeps the payment open
    @Test fun onlinePaymentCancelled() {
        loginToMain()
        click("自取"); click("小食"); click("西多士")
        click("線上支付")
        waitText("等待顧客掃碼支付")
        val first = last()["out_trade_no"].asString
        click("取消交易")
        waitToast("已取消交易")
        assertEquals(42, backend.order(first)!!["status"].asInt)
        click("線上支付")
        ui.waitUntil(20_000) { backend.orders().size == 2 }
        assertTrue(backend.markOnlineCancelled(last()["out_trade_no"].asString))
        waitToast("顧客支付已取消", 15_000)
        ui.waitUntil(5_000) { !has("等待顧客掃碼支付") }
        assertEquals(1, AppState.cart.size)
        click("線上支付")
        waitText("等待顧客掃碼支付")
        backend.stop()
        click("取消交易")
        waitToast("網絡異常")
        assertTrue(has("等待顧客掃碼支付") && toasts.count { it == "已取消交易" } == 1)
    }

    // job: offline counter order is queued, shown in the banner and uploaded when the network returns
    // (the device's only network is lost, then comes back)
    @Test fun offlineOrderQueuedAndUploaded() {
        loginToMain()
        click("自取"); click("小食"); click("西多士")
        val manager = ui.activity.getSystemService(ConnectivityManager::class.java)!!
        val (cm, network) = shadowOf(manager) to manager.activeNetwork!!
        cm.setDefaultNetworkActive(false)
        cm.networkCallbacks.forEach { it.onLost(network) }
        waitText("當前無網絡")
        ui.onNodeWithText("後付落單").assertIsNotEnabled()
        ui.onNodeWithText("線上支付").assertIsNotEnabled()
        click("櫃檯收款")
        waitText("離線：訂單先存本機")
        click("確認收款")
        waitToast("已離線收款 $26.00，網絡恢復後自動上傳")
        waitText("已滯留 1 筆")
        assertTrue(backend.orders().isEmpty())
        cm.setDefaultNetworkActive(true)
        cm.networkCallbacks.forEach { it.onAvailable(network) }
        waitToast("已自動上傳 1 筆離線訂單 ✅", 15_000)
        ui.waitUntil(5_000) { !has("補傳中") && !has("當前無網絡") }
        val o = last()
        assertEquals(listOf("91", "西多士"), listOf(o["payment_method"].asString, o.getAsJsonArray("items")[0].asJsonObject["name"].asString))
        assertEquals(26.0, o["paid_amount"].asDouble, 0.001)
    }

    // job: header 同步菜單 reloads the menu (an item taken off shelf disappears)
    @Test fun syncMenuReloads() {
        loginToMain()
        waitText("叉燒飯")
        api("/menu/postModifyForStatusForStaff", """{"menu_id":101,"status":0}""")
        click("陳大文"); click("同步菜單")
        ui.waitUntil(20_000) { !has("叉燒飯") }
        assertTrue(has("餐蛋麵"))
    }

    // rules: 加入 refused until each required group (and sub-group) is filled; sold-out refused; qty to zero removes the line
    @Test fun addingRules() {
        api("/menu/postModifyForDailyForStaff", """{"menu_id":105,"stock":0}""")
        loginToMain()
        click("港式飲品"); click("港式奶茶")
        click("加入")
        waitToast("請選擇「溫度」")
        click("凍")
        waitText("單價 $22.00")
        click("加入")
        waitToast("請選擇「冰量」")
        assertTrue(AppState.cart.isEmpty())
        click("走冰")
        waitText("單價 $23.00")
        click("加入")
        waitText("凍、走冰")
        click("小食")
        waitText("估清")
        click("西多士")
        waitToast("「西多士」今日已估清")
        assertEquals(1, AppState.cart.size)
        click("＋")
        ui.waitUntil { AppState.cart[0].qty == 2 }
        waitText("$52.60")
        click("−"); click("−")
        waitText("購物車為空")
    }

    // rules: cover per person and 10% service for dine-in only, people ≥ 1, take-away price, discount carried to the order
    @Test fun chargesAndDiscount() {
        loginToMain()
        click("叉燒飯")
        waitText("茶位（1人）")
        assertTrue(has("$2.00") && has("$4.80") && has("$54.80"))
        click("減人")
        assertTrue(has("茶位（1人）"))
        click("加人")
        waitText("茶位（2人）")
        assertTrue(has("$4.00") && has("$56.80"))
        click("折扣")
        waitText("整單折扣")
        val fields = ui.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        fields[0].performTextInput("6.8")
        fields[1].performTextInput("會員")
        click("確定折扣")
        waitText("$50.00")
        assertTrue(has("折扣 會員") && has("−$6.80"))
        click("自取")
        waitText("每個 $46.00")
        assertTrue(!has("茶位") && !has("服務費") && has("$39.20"))
        click("櫃檯收款"); click("確認收款")
        waitToast("線下櫃檯已入賬 $39.20")
        val o = last()
        assertEquals(listOf(6.8, 39.2), listOf(o["discount_amount"].asDouble, o["total_amount"].asDouble))
        assertEquals("會員", o["discount_reason"].asString)
        assertEquals(0.0, AppState.discAmt.value, 0.0)
    }

    // rules: commit refused with an empty cart or no table; an occupied table can't be picked
    @Test fun commitRefusals() {
        order("""{"type":1,"number_seat":"A1","number_people":2,"is_pay_later":1,"items":[{"menu_id":105,"quantity":1}]}""")
        loginToMain()
        click("後付落單")
        waitToast("請先選擇餐品")
        click("叉燒飯")
        click("後付落單")
        waitToast("堂食請先選擇桌號")
        click("選擇桌號"); click("A1")
        waitToast("桌號 A1 就餐中")
        assertTrue(has("請選擇桌號"))
        click("A2")
        waitText("桌號 A2")
        assertEquals(1, backend.orders().size)
    }
}
