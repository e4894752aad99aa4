/*
 * Checks the main screen's header against orders seeded through the backend before launch: the
 * live totals and pending count, the low-stock dialog, the about dialog and three answers of the
 * update check. Each test logs in through loginToMain first, so the header loads with those orders
 * already in place.
 */
package net.dalrivik.posnative

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The header's live figures, low stock, about and the update check. */
class HeaderTest : AppTest() {
    override fun beforeLaunch() {
        // a paid dine-in order of 48 + 2 cover + 4.8 service, and an unpaid take-away one
        val paid = order("""{"type":1,"number_seat":"A1","number_people":1,"is_pay_later":0,"items":[{"menu_id":101,"quantity":1}]}""")
        // Only the first order is marked paid, so the second stays the one pending order.
        api("/order/postModifyForPaidForStaff", """{"out_trade_no":"$paid","payment_method":"91","paid_amount":0}""")
        order("""{"type":2,"number_seat":"","number_people":1,"is_pay_later":0,"items":[{"menu_id":105,"quantity":1}]}""")
    }

    @Test fun liveTotalsAndPendingBadge() {
        loginToMain()
        // The paid order's 54.8 is expected to show as $55.
        waitText("$55")
        assertTrue(has("$0"))
        assertEquals(1, AppState.hdrPending.value)
    }

    @Test fun lowStockDialogListsMaterialsUnderTheirLevel() {
        loginToMain()
        click("缺料")
        waitText("紅茶葉")
        assertTrue(has("預警 0.5"))
        click("知道了")
    }

    @Test fun aboutShowsVersionServerAndStaff() {
        loginToMain()
        click("陳大文"); click("關於")
        waitText("版本：v0.30-native（build 30）")
        assertTrue(has("伺服器：${backend.url}") && has("操作人：陳大文"))
    }

    @Test fun checkUpdateWhenCurrentSaysSo() {
        loginToMain()
        click("陳大文"); click("檢查更新")
        waitToast("目前已是最新版本")
    }

    @Test fun optionalUpdateCanBeDismissed() {
        // A build above the app's 30 with min_version_code 0 is offered but not required.
        backend.versionJson = """{"version":"0.31-native","versionCode":31,"min_version_code":0,"notes":"修正"}"""
        loginToMain()
        waitText("發現新版本 v0.31-native")
        click("稍後")
        ui.waitUntil(5_000) { !has("發現新版本") }
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        // min_version_code 31 is above build 30, so the dialog must stay after the download
        // button.
        backend.versionJson = """{"version":"0.32-native","versionCode":32,"min_version_code":31}"""
        loginToMain()
        waitText("需要更新")
        click("下載並安裝")
        assertTrue(has("需要更新"))
    }
}
