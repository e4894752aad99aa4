package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.onlinePayPollCoroutine(
    pay: OnlinePay,
    onDone: (String) -> Unit,
    onCancelled: () -> Unit,
    finished: MutableState<Boolean>,
) {
    while (true) {
        // Checked before each wait, so cancelling the scope or a result set elsewhere stops
        // polling within one cycle.
        if (!isActive || finished.value) return
        delay(3000L)
        val code = pollOnlinePayOnce(pay)
        // 41 and 42 end the payment without success; they are checked first, as they are also 1 or more
        if (code == 41 || code == 42) {
            finished.value = true
            onCancelled()
            return
        }
        // Any other code of 1 or more counts as paid.
        if (code >= 1) break
    }
    finished.value = true
    val info = Api.apiData("/order/getInfoByOutTradeNoForStaff", mapOf("out_trade_no" to pay.otn))?.getAsJsonObject("info")
    val seq = str(info, "sequence")
    // Falls back to the trade number when the order has no sequence.
    onDone("顧客支付成功！單號 #" + seq.ifEmpty { pay.otn })
}
