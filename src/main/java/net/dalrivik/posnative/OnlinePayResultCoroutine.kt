/*
 * Checks an online payment once: 41 or 42 means cancelled, any other code of 1 or more means paid,
 * and lower codes only show a warning.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal suspend fun onlinePayResultCoroutine(
    pay: OnlinePay,
    onDone: (String) -> Unit,
    onCancelled: () -> Unit,
    finished: MutableState<Boolean>,
    pollJob: MutableState<Job?>,
) {
    val code = pollOnlinePayOnce(pay)
    when {
        code == 41 || code == 42 -> {
            // Both steps stop the poll loop, which could otherwise report the same outcome a
            // second time.
            finished.value = true
            pollJob.value?.cancel()
            onCancelled()
        }
        code >= 1 -> {
            finished.value = true
            pollJob.value?.cancel()
            onDone("顧客支付成功！單號 #${pay.otn}")
        }
        else -> ToastBus.show("顧客尚未完成支付", "warn")
    }
}
