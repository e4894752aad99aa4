package net.dalrivik.posnative

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The orders screen (today's list, detail and its actions) and orderState. */
class OrdersTest : AppTest() {
    private fun dine(items: String, payLater: Int = 0) =
        order("""{"type":1,"number_seat":"A1","number_people":1,"is_pay_later":$payLater,"items":[$items]}""")
    private fun take() =
        order("""{"type":2,"number_seat":"","number_people":1,"is_pay_later":0,"items":[{"menu_id":105,"quantity":1}]}""")
    private fun pay(otn: String) = api("/order/postModifyForPaidForStaff", """{"out_trade_no":"$otn","payment_method":"91","paid_amount":0}""")
    private fun make(otn: String) = api("/order/postModifyForMakeForStaff", """{"out_trade_no":"$otn"}""")
    private fun item(otn: String, i: Int = 0) = backend.order(otn)!!.getAsJsonArray("items")[i].asJsonObject
    // toasts may hold the previous test's last toast (AppTest starts its watch before the reset)
    private fun open() { loginToMain(); click("訂單"); waitText("今日 "); toasts.clear() }
    private fun pick(seq: String) { click("#$seq"); waitText("訂單 #$seq") }
    private fun type(text: String) = ui.onNode(hasSetTextAction()).performTextInput(text)
    private val list get() = ui.onNode(hasScrollToIndexAction())
    /** No node with exactly these texts (a toast may contain them). */
    private fun none(vararg t: String) = t.all { ui.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() }

    // list of today's orders; type and status chips (multi-status 製作中/完成, combined), yesterday left out
    @Test fun listAndFilters() {
        val y = LocalDateTime.now().minusDays(1).atZone(ZoneId.systemDefault()).toEpochSecond()
        api("/order/postSyncOfflineForStaff", """{"type":2,"number_seat":"","number_people":1,"items":[{"menu_id":105,"quantity":1}],
            "payment_method":"91","paid_amount":0,"client_uuid":"old","placed_at":$y}""")
        dine("""{"menu_id":104,"quantity":1}""")                   // A001 unpaid 0
        pay(take())                                                  // A002 21
        pay(dine("""{"menu_id":104,"quantity":1}"""))                // A003 11
        take().also { pay(it); make(it) }                            // A004 22
        dine("""{"menu_id":104,"quantity":1}""").also { pay(it); make(it) } // A005 12
        open()
        waitText("今日 5 單 · 已載入 5")
        click("自取"); waitText("今日 2 單")
        assertTrue(has("自取單") && !has("#A001"))
        click("堂食"); waitText("今日 3 單")
        click("全部"); click("未收款"); waitText("今日 1 單")
        assertTrue(has("#A001") && has("待付款"))
        click("製作中"); waitText("今日 2 單")
        click("未取餐"); waitText("今日 1 單"); assertTrue(has("#A004"))
        click("完成"); waitText("#A005"); assertFalse(has("#A004"))
        click("製作中"); waitText("今日 2 單")
        click("自取"); waitText("今日 1 單"); assertTrue(has("#A002") && !has("#A003"))
    }

    // paging: 載入更多 appends the next page until the count is reached, then it is gone
    @Test fun pagingStopsAtCount() {
        repeat(41) { take() }
        open()
        waitText("今日 41 單 · 已載入 20 ·")
        list.performScrollToIndex(20); click("載入更多")   // the button is the item after the loaded orders
        waitText("已載入 40 ·")
        list.performScrollToIndex(40); click("載入更多")
        waitText("已載入 41 ·")
        list.performScrollToIndex(40)
        assertTrue(has("#A001") && none("載入更多"))
    }

    // pick an order: header, lines, state label (pay-later unpaid) and the buttons it allows
    @Test fun pickShowsDetail() {
        dine("""{"menu_id":101,"quantity":2},{"menu_id":104,"quantity":1}""", payLater = 1)
        open()
        waitText("點選左側訂單查看明細")
        pick("A001")
        waitText("後付・製作中")
        assertTrue(has("叉燒飯 × 2") && has("凍檸茶 × 1") && has("退菜") && has("收款") && has("全部出餐"))
        assertTrue(none("完成取餐"))
    }

    // take payment: method, amount, receipt printed; the print also starts the cooldown
    @Test fun takePayment() {
        val otn = dine("""{"menu_id":101,"quantity":1}""")
        open(); pick("A001")
        click("收款"); click("八達通"); type("50"); click("確認收款")
        waitToast("已收款 八達通")
        val o = backend.order(otn)!!
        assertEquals("92", o["payment_method"].asString)
        assertEquals(50.0, o["paid_amount"].asDouble, 0.001)
        assertTrue(o["paid_time"].asString.isNotEmpty())
        assertEquals(listOf(otn), backend.printJobs)
        pick("A001")
        waitText("已收 $50.00 · 八達通")
        assertTrue(none("收款"))
        click("列印"); waitToast("剛已列印，請稍後再試")
        assertEquals(1, backend.printJobs.size)
    }

    // payment defaults: blank amount = full total; print toggled off sends no print job
    @Test fun paymentBlankAmountNoPrint() {
        val otn = dine("""{"menu_id":101,"quantity":1}""")
        open(); pick("A001")
        click("收款"); click("同時列印收據"); click("確認收款")
        waitToast("（未列印）")
        val o = backend.order(otn)!!
        assertEquals(o["total_amount"].asDouble, o["paid_amount"].asDouble, 0.001)
        assertEquals("91", o["payment_method"].asString)
        assertTrue(backend.printJobs.isEmpty())
    }

    // print, and its cooldown: a second print of the same order at once is refused, another order is not
    @Test fun printAndCooldown() {
        val a = take(); val b = take()
        open(); pick("A001")
        click("列印"); waitToast("已發送列印")
        assertEquals(listOf(a), backend.printJobs)
        click("列印"); waitToast("剛已列印，請稍後再試")
        pick("A002")
        toasts.clear(); click("列印"); waitToast("已發送列印")
        assertEquals(listOf(a, b), backend.printJobs)
    }

    // refund a line with a reason
    @Test fun refundLine() {
        val otn = dine("""{"menu_id":101,"quantity":3}""")
        open(); pick("A001")
        click("退菜"); click("+"); type("太鹹"); click("確認退菜")
        waitToast("已退 2 份")
        assertEquals(2, item(otn)["refund_quantity"].asInt)
        waitText("點選左側訂單查看明細")
    }

    // refund bounds: 1..(quantity - refund_quantity); a blank reason is refused and nothing changes
    @Test fun refundBounds() {
        val otn = dine("""{"menu_id":101,"quantity":3}""")
        api("/order/postModifyForItemRefundForStaff", """{"order_item_id":${item(otn)["order_item_id"]},"quantity":1,"refund_reason":"試"}""")
        open(); pick("A001")
        click("退菜"); waitText("可退 2 份")
        repeat(3) { click("+") }; ui.onNodeWithText("退 2 份").assertExists()
        repeat(3) { click("-") }; ui.onNodeWithText("退 1 份").assertExists()
        click("確認退菜"); waitToast("退菜失敗：請填寫退菜原因")
        assertEquals(1, item(otn)["refund_quantity"].asInt)
        assertTrue(has("退菜：叉燒飯"))
    }

    // cancel: a blank reason is refused before any call; with a reason the order becomes 42 and shows why
    @Test fun cancelWithReason() {
        val otn = dine("""{"menu_id":104,"quantity":1}""")
        open(); pick("A001")
        click("取消訂單"); type("   "); click("確認取消")
        waitToast("請填寫取消原因")
        assertTrue("請填寫取消原因" in toasts)
        assertEquals(0, backend.order(otn)!!["status"].asInt)
        type("客人走咗"); click("確認取消")
        waitToast("已取消訂單 #A001")
        assertEquals(42, backend.order(otn)!!["status"].asInt)
        assertEquals("客人走咗", backend.order(otn)!!["cancel_reason"].asString)
        waitText("已廢 1 單")
        pick("A001")
        waitText("取消原因：客人走咗")
        assertTrue(none("收款", "取消訂單", "退菜"))
    }

    // take-away pickup: only a wait_pickup order offers 完成取餐
    @Test fun completePickup() {
        pay(take())
        val otn = take().also { pay(it); make(it) }
        open(); pick("A001")
        assertTrue(none("完成取餐"))
        pick("A002"); waitText("待取餐")
        click("完成取餐"); waitToast("已完成取餐 #A002")
        assertEquals(23, backend.order(otn)!!["status"].asInt)
        waitText("自取完成")
    }

    // kitchen: one line done, then the whole order done
    @Test fun kitchenDone() {
        val otn = dine("""{"menu_id":101,"quantity":1},{"menu_id":104,"quantity":1}""").also { pay(it) }
        open(); pick("A001")
        click("出餐"); waitToast("已標記出餐")
        waitText("已出餐")
        assertEquals(12, item(otn, 0)["status_make"].asInt)
        assertEquals(0, item(otn, 1)["status_make"].asInt)
        click("全部出餐"); waitToast("整單已出餐 #A001")
        waitText("堂食完成")
        assertEquals(12, backend.order(otn)!!["status"].asInt)
        assertTrue(none("全部出餐"))
    }

    // voided orders: 廢單 lists today's cancelled orders with their reason
    @Test fun trashList() {
        val otn = dine("""{"menu_id":104,"quantity":1}""")
        take()
        open()
        click("廢單"); waitText("今日沒有廢單")
        click("X")
        api("/order/postModifyForCancelForStaff", """{"out_trade_no":"$otn","cancel_reason":"試單"}""")
        click("廢單"); waitText("原因：試單")
        assertTrue(has("共 1 單") && has("#A001 ·") && !has("#A002 ·"))
    }

    // an order's log
    @Test fun orderLog() {
        pay(take())
        open(); pick("A001")
        click("日誌"); waitText("訂單日誌")
        waitText("建立訂單 #A001")
        assertTrue(has("收款 91"))
    }

    // orderState branches: cancelled first, pay-later by paid/kitchen, then by status
    @Test fun orderStates() {
        fun k(s: Int, m: Int = 0, later: Int = 0, paid: String? = "") = orderState(s, m, later, paid, "").let { "${it.key}/${it.label}" }
        assertEquals("cancelled/超時取消", k(41))
        assertEquals("cancelled/已廢單", k(42, later = 1))
        assertEquals("making/後付・製作中", k(11, later = 1, paid = null))
        assertEquals("done/食完待付款", k(12, 12, later = 1))
        assertEquals("making/廚房製作中", k(0, later = 1, paid = "2025-01-01 12:00:00"))
        assertEquals("done/已完成", k(11, 12, later = 1, paid = "2025-01-01 12:00:00"))
        assertEquals("pending/待付款", k(0))
        assertEquals("making/外賣製作中", k(21))
        assertEquals("wait_pickup/待取餐", k(22, 12))
        assertEquals("done/自取完成", k(23, 12))
        assertEquals("done/堂食完成", k(12, 12))
        assertEquals("pending/狀態 99", k(99))
    }
}
