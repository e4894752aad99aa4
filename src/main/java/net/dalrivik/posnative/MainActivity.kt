/*
 * Starts the POS app. In onCreate it keeps the screen on and binds the cookie, server, cache,
 * offline queue and network helpers to the application context. It then restores the brand, code
 * font size and any cached store and staff name before showing App. It also watches key presses to
 * pick out barcode scanner input. Characters arriving less than 80 ms apart are collected, and
 * Enter publishes the buffer to AppState.scanPayload.
 */
package net.dalrivik.posnative

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.gson.JsonParser

class MainActivity : ComponentActivity() {
    /**
     * This is the time in ms of the last scanner-type character, used to measure the gap to the
     * next one.
     */
    private var scanLastT = 0L
    private var scanBuf = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PersistCookieJar.bind(applicationContext)
        Server.load(applicationContext)
        PosCache.bind(applicationContext)
        OfflineQueue.bind(applicationContext)
        Net.start(applicationContext)
        OfflineSync.start()
        // 品牌從偏好設定讀取
        AppState.brand = applicationContext.getSharedPreferences("pos", MODE_PRIVATE).getString("brand", "") ?: ""
        AppState.codeFontSp.intValue = PosCache.codeFontSp
        // 離線啟動：store/staff 從本地快取恢復
        if (AppState.store == null) {
            // If the cached JSON does not parse, the exception is swallowed and store stays null.
            PosCache.storeJson?.let { try { AppState.store = JsonParser.parseString(it).asJsonObject } catch (e: Exception) {} }
            if (AppState.staffName.isEmpty()) AppState.staffName = PosCache.staffName
        }
        setContent { App() }
    }

    // 掃描槍 → 逐字(<80ms) + Enter；手打有字間隔，自然過濾
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val now = System.currentTimeMillis()
            val focused = currentFocus
            // Any focused view whose class name contains "Edit" also counts as typing.
            val typing = (focused is EditText) ||
                (focused?.javaClass?.name?.contains("Edit") == true)
            if (typing) { scanBuf = ""; return super.dispatchKeyEvent(event) } // 讓使用者正常打字
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only buffers of at least 4 characters that contain '|' are published, so "A|12"
                // qualifies but "1234" does not. Enter is consumed either way.
                if (scanBuf.length >= 4 && scanBuf.contains('|')) AppState.scanPayload.value = scanBuf
                scanBuf = ""; return true
            }
            val c = event.unicodeChar.toChar()
            if (c.isLetterOrDigit() || c == '|' || c == '_' || c == '-') {
                // Characters 30 ms apart accumulate. A gap of 80 ms or more starts a new buffer
                // with this character.
                if (now - scanLastT < 80) scanBuf += c else scanBuf = c.toString()
                scanLastT = now
                if (scanBuf.length > 64) scanBuf = ""
            } else scanBuf = ""
        }
        return super.dispatchKeyEvent(event)
    }
}
