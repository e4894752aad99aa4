package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

internal suspend fun cancelOnlinePayCoroutine(pay: OnlinePay, onlineState: MutableState<OnlinePay?>) {
    Api.apiData("/order/postModifyForCancelForStaff", mapOf("out_trade_no" to pay.otn, "cancel_reason" to "櫃檯取消交易"))
    // Cleared whatever the cancel request returns.
    onlineState.value = null
    ToastBus.show("已取消交易", "warn")
}
