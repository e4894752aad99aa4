package net.dalrivik.posnative

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Test

/** A scanner's fast key burst ending in Enter becomes AppState.scanPayload. */
class ScannerTest : AppTest() {
    override fun beforeLaunch() = seedSession()

    private fun keys(text: String) = ui.runOnUiThread {
        for (c in text) {
            val (code, meta) = when (c) {
                '|' -> KeyEvent.KEYCODE_BACKSLASH to KeyEvent.META_SHIFT_ON
                in '0'..'9' -> KeyEvent.KEYCODE_0 + (c - '0') to 0
                else -> KeyEvent.KEYCODE_A + (c - 'a') to 0
            }
            ui.activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
        }
        ui.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    // a burst with '|' is taken; one without '|' or shorter than 4 is dropped
    @Test fun burstBecomesPayload() {
        waitText(STORE)
        AppState.scanPayload.value = ""
        keys("ab12"); keys("a|1")
        assertEquals("", AppState.scanPayload.value)
        keys("tb|a1")
        assertEquals("tb|a1", AppState.scanPayload.value)
    }
}
