package net.dalrivik.posnative

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The sales dashboard, figures computed by the backend from orders, and the AI insight. */
class SalesTest : AppTest() {
    private fun paidOrders(n: Int) = repeat(n) {
        val otn = order("""{"type":2,"number_seat":"","number_people":1,"is_pay_later":0,"items":[{"menu_id":105,"quantity":2}]}""")
        api("/order/postModifyForPaidForStaff", """{"out_trade_no":"$otn","payment_method":"91","paid_amount":0}""")
    }

    private fun bottom(text: String) = ui.onAllNodesWithText(text)[0].getUnclippedBoundsInRoot().bottom

    // the 7-day bars (today's sale, yesterday none) stand on one baseline: their date labels end level
    @Test fun todayAndSevenDays() {
        paidOrders(2)
        loginToMain()
        click("銷售")
        waitText("今日即時營運盤子")
        waitText("已完成 0 單")
        assertTrue(has("104"))           // 2 × 2 × 26 take-away
        click("過去 7 天")
        waitText("近 7 日銷售指標")
        assertTrue(has("104"))
        val md = DateTimeFormatter.ofPattern("MM-dd")
        assertEquals(bottom(LocalDate.now().minusDays(1).format(md)), bottom(LocalDate.now().format(md)))
        click("刷新實時數據")
        waitToast("數據已刷新")
    }

    @Test fun aiInsightNeedsEnoughData() {
        paidOrders(1)
        loginToMain()
        click("銷售"); click("AI 經營洞察")
        waitText("數據不足")
        click("關閉")
        paidOrders(3)
        click("AI 經營洞察")
        waitText("建議行動")
    }
}
