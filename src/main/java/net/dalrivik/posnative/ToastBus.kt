/*
 * show() overwrites a single StateFlow slot, so only the latest message survives, and an identical
 * repeat emits nothing.
 */
package net.dalrivik.posnative

import kotlinx.coroutines.flow.MutableStateFlow

// 全域簡易 Toast 訊息匯流排
object ToastBus {
    data class Msg(val text: String, val type: String = "err")
    val flow = MutableStateFlow<Msg?>(null)
    fun show(text: String, kind: String = "err") { flow.value = Msg(text, kind) }
}
