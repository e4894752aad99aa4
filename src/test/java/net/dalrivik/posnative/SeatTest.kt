/*
 * Seeds a paid dine-in order at B2 and an unpaid pay-later one at A3, then checks the 桌位 screen's
 * counts before and after B2's order is made, and again after B2 is cleared on screen.
 */
package net.dalrivik.posnative

import org.junit.Assert.assertEquals
import org.junit.Test

/** A finished dine-in order makes its seat "to clear"; clearing frees it. */
class SeatTest : AppTest() {
    @Test fun finishedOrderSeatIsClearedAndFreed() {
        val otn = order("""{"type":1,"number_seat":"B2","number_people":3,"is_pay_later":0,"items":[{"menu_id":105,"quantity":1}]}""")
        api("/order/postModifyForPaidForStaff", """{"out_trade_no":"$otn","payment_method":"91","paid_amount":0}""")
        order("""{"type":1,"number_seat":"A3","number_people":2,"is_pay_later":1,"items":[{"menu_id":105,"quantity":1}]}""")
        loginToMain()
        click("桌位")
        waitText("就餐中 2 桌 · 待清理 0 桌")
        // Marking the paid B2 order as made is the step that, after 刷新, moves one table from
        // occupied to to-clear.
        api("/order/postModifyForMakeForStaff", """{"out_trade_no":"$otn"}""")
        click("刷新")
        waitText("就餐中 1 桌 · 待清理 1 桌")
        click("B2")
        click("确认")
        waitText("就餐中 1 桌 · 待清理 0 桌")
        waitToast("桌位 B2 已清桌釋放")
        assertEquals(1, backend.order(otn)!!["seat_cleared"].asInt)
    }
}
