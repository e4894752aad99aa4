package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

internal suspend fun cancelOnlinePayCoroutine(pay: OnlinePay, onlineState: MutableState<OnlinePay?>) {
    Api.apiData("/order/postModifyForCancelForStaff", mapOf("out_trade_no" to pay.otn, "cancel_reason" to "櫃檯取消交易")) { ToastBus.show(it) } ?: return
    // Cleared only once the cancel succeeds; on a failure the payment stays open.
    onlineState.value = null
    ToastBus.show("已取消交易", "warn")
}
