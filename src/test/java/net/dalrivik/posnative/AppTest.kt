package net.dalrivik.posnative

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.MerchantBackend

/**
 * Test base: a fresh stand-in backend per test, the app's singletons reset, the app's own server setting
 * (SharedPreferences "pos", key "base") pointed at the backend, then MainActivity as the program starts it.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    val backend = MerchantBackend().start()

    /** Runs before MainActivity starts (e.g. a session, a store setting). */
    open fun beforeLaunch() {}

    private val setup = object : ExternalResource() {
        override fun before() {
            resetUiDispatcher()
            resetSingletons()
            toasts.clear()   // the collector already caught the previous test's last toast
            prefs("pos").edit().putString("base", backend.url).commit()
            // the device is on a network with internet (Net reads this when the app starts)
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
            beforeLaunch()
        }
        override fun after() { toastWatch.cancel(); backend.stop() }
    }
    // The default test dispatcher is unconfined: a coroutine resumed from Dispatchers.IO would recompose on that
    // IO thread. A standard one queues it for the main thread, as the app's Main dispatcher does.
    @OptIn(ExperimentalTestApi::class) val ui = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    @get:Rule val chain: RuleChain = RuleChain.outerRule(setup).around(ui)

    fun prefs(name: String) = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(name, Context.MODE_PRIVATE)

    private var token = ""

    /** Calls the backend as a logged-in staff member (test setup and checks), returns data. */
    fun api(path: String, body: String = "{}"): JsonObject {
        if (token.isEmpty() && !path.startsWith("/login/")) token = loginToken()
        val req = Request.Builder().url(backend.url + "/api" + path).header("Cookie", "token=$token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val r = json(OkHttpClient().newCall(req).execute().use { it.body!!.string() })
        check(r["code"].asInt == 200) { "$path: $r" }
        return r.getAsJsonObject("data") ?: JsonObject()
    }

    private fun loginToken(username: String = "cashier", password: String = "1234"): String {
        val req = Request.Builder().url(backend.url + "/api/login/postLoginForStaff")
            .post("""{"brand":"demo","username":"$username","password":"$password"}""".toRequestBody("application/json".toMediaType())).build()
        val cookie = OkHttpClient().newCall(req).execute().use { r -> r.headers("Set-Cookie").first { it.startsWith("token=") } }
        return cookie.substringBefore(';').substringAfter('=')
    }

    /** A session the backend accepts, stored as the app's cookie jar stores it. */
    fun seedSession() {
        prefs("cookies").edit().putString("c_127.0.0.1", "token=${loginToken()}; Domain=127.0.0.1; Path=/").commit()
    }

    /** An order made through the backend's API (setup for screens that read orders), returns out_trade_no. */
    fun order(body: String): String = api("/order/postCreateForStaff", body).getAsJsonObject("info")["out_trade_no"].asString

    fun waitText(text: String, timeout: Long = 20_000) = try {
        ui.waitUntil(timeout) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("no \"$text\" in ${screenTexts()}; toasts $toasts", e) }

    /** Every text on screen (all windows), for failure messages. */
    fun screenTexts(): List<String> = ui.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    fun click(text: String) {
        waitText(text)
        val node = ui.onAllNodesWithText(text, substring = false)[0]
        scrollIntoView(node.fetchSemanticsNode())
        node.performClick(); ui.waitForIdle()
    }

    /**
     * Scrolls the containers around a node until it is in their viewports. performScrollTo waits for each scroll
     * inline, which the standard test dispatcher only runs when the clock moves.
     */
    private fun scrollIntoView(n: SemanticsNode) {
        var p = n.parent
        while (p != null) {
            p.config.getOrNull(SemanticsActions.ScrollBy)?.action?.let { scrollBy ->
                val (v, b) = p!!.boundsInRoot to Rect(n.positionInRoot, n.size.toSize())   // boundsInRoot is clipped to nothing off screen
                val dx = if (b.left < v.left || b.right > v.right) b.left - v.left else 0f
                val dy = if (b.top < v.top || b.bottom > v.bottom) b.top - v.top else 0f
                if (dx != 0f || dy != 0f) { ui.runOnUiThread { scrollBy(dx, dy) }; ui.mainClock.advanceTimeByFrame(); ui.waitForIdle() }
            }
            p = p.parent
        }
    }

    /** Logs in through the login screen. */
    fun login(brand: String = "demo", username: String = "cashier", password: String = "1234") {
        waitText("登 入 系 統")
        val fields = ui.onAllNodes(hasSetTextAction())
        if (brand.isNotEmpty()) fields[0].performTextInput(brand)
        fields[1].performTextInput(username)
        fields[2].performTextInput(password)
        ui.onNodeWithText("登 入 系 統").performClick()
    }

    fun loginToMain() { login(); waitText(STORE) }

    companion object { const val STORE = "示範茶餐廳" }

    /** Every toast shown since the start (the toast host clears them after a delay on the test clock). */
    val toasts = java.util.concurrent.CopyOnWriteArrayList<String>()
    private val toastWatch = CoroutineScope(Dispatchers.Unconfined).launch { ToastBus.flow.collect { m -> m?.let { toasts.add(it.text) } } }

    fun waitToast(part: String, timeout: Long = 20_000) = try {
        ui.waitUntil(timeout) { toasts.any { it.contains(part) } }
    } catch (e: Throwable) { throw AssertionError("no toast \"$part\" in $toasts", e) }

    fun has(text: String) = ui.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Compose's main dispatcher lives as long as the JVM, but Robolectric empties the main looper and the
     * Choreographer after each test. A dispatch posted as a test ends is dropped with its flags still set, so that
     * dispatcher never runs again, and snapshot changes stop reaching the screen. Clear the flags and post its
     * queued work again.
     */
    private fun resetUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            d.javaClass.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(d, false)
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    private fun resetSingletons() {
        for ((owner, field) in listOf(PosCache to "prefs", PosCache to "dir", OfflineQueue to "dir")) {
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)
        }
        PersistCookieJar::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        PersistCookieJar.clear()
        Net::class.java.getDeclaredField("registered").apply { isAccessible = true }.setBoolean(Net, false)
        Net.online.value = true
        AppState.store = null; AppState.staffName = ""; AppState.brand = ""; AppState.cart.clear()
        AppState.posServiceType = "dine"; AppState.posServiceDefaultApplied = false
        AppState.discAmt.value = 0.0; AppState.discReason.value = ""; AppState.lowStock.value = emptyList()
        ToastBus.flow.value = null
    }

    fun json(s: String): JsonObject = JsonParser.parseString(s).asJsonObject
}
