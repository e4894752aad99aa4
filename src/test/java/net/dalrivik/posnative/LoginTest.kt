/*
 * Drives the login screen and the header's staff menu. Checks what login and logout leave in
 * SharedPreferences, AppState and PersistCookieJar, including after the activity is recreated.
 */
package net.dalrivik.posnative

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Staff login and logout through the login screen and the header's staff menu. */
class LoginTest : AppTest() {
    @Test fun loginShowsMainWithStoreAndStaff() {
        loginToMain()
        waitText("陳大文")
        assertEquals("demo", prefs("pos").getString("brand", ""))
    }

    @Test fun blankFieldsAndWrongPasswordAreRefused() {
        login(username = "", password = "")
        waitText("請輸入帳號與密碼")
        // An empty brand makes login() skip the first field, and the wrong password 9 must be
        // refused.
        login(brand = "", username = "cashier", password = "9")
        waitText("帳號或密碼錯誤")
        assertTrue(has("登 入 系 統"))
    }

    @Test fun logoutReturnsToLoginAlsoAfterRestart() {
        loginToMain()
        click("陳大文")
        click("登出")
        waitText("登 入 系 統")
        assertTrue(AppState.store == null && !PersistCookieJar.hasToken())
        // Recreating the activity must still show the login screen, so nothing stored brings the
        // session back.
        ui.activityRule.scenario.recreate()
        waitText("登 入 系 統")
        // the server deleting the token (resent with a past expiry) removes the stored one too
        login(brand = ""); waitText(STORE)
        val url = backend.url.toHttpUrl()
        PersistCookieJar().saveFromResponse(url, listOf(Cookie.parse(url, "token=; Max-Age=0")!!))
        assertTrue(prefs("cookies").all.isEmpty())
    }

    @Test fun serverAddressPanelSavesBase() {
        click("伺服器: ${backend.url.removePrefix("https://")}")
        // Index 3 is the field after brand, username and password. The trailing slash is expected
        // to be stripped when saved, as the next assertions check.
        ui.onAllNodes(hasSetTextAction())[3].performTextReplacement(backend.url + "/")
        click("保存並重試登入")
        assertEquals(backend.url, prefs("pos").getString("base", ""))
        assertEquals(backend.url, Server.base)
    }
}
