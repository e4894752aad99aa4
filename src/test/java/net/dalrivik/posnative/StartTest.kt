package net.dalrivik.posnative

import org.junit.Assert.assertTrue
import org.junit.Test

/** With no session the app starts on the login screen. */
class StartTest : AppTest() {
    @Test fun withoutSessionShowsLogin() {
        waitText("登 入 系 統")
        assertTrue(has("使用品牌 ID + 門店員工帳號登入"))
    }
}

/** With a session the backend accepts, the app starts on the main screen. */
class StartWithSessionTest : AppTest() {
    override fun beforeLaunch() = seedSession()

    @Test fun withSessionShowsMain() {
        waitText(STORE)
        assertTrue(has("陳大文"))
        assertTrue(!has("登 入 系 統"))
    }
}
