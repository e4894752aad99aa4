package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Shared confirmPay flow.
 * Marks the order paid with the given payment method (+ optional partial
 * amount), then optionally /order/postPrintForStaff, toasts, closes
 * the panel and clears the current pick, then fully reloads.
 * withPrint=false skips the print request.
 */
suspend fun confirmPayment(
    o: JsonObject,
    channel: String,
    paidAmount: Double,
    withPrint: Boolean,
    payCommitting: MutableState<Boolean>,
    printCooldownAt: MutableState<Map<String, Long>>,
    showPay: MutableState<Boolean>,
    selected: MutableState<JsonObject?>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
    cancelledCount: MutableIntState,
) {
    // Cleared again on both the failure and success paths, so the pay controls are never left
    // locked after this returns.
    payCommitting.value = true
    val total = o.num("total_amount")
    // a non-positive amount means the full order total
    val paid = if (paidAmount > 0) paidAmount else total
    val pr = Api.api(
        "/order/postModifyForPaidForStaff",
        mapOf("out_trade_no" to o.str("out_trade_no"),
            "payment_method" to channel, "paid_amount" to paid),
    )
    // A transport failure and a non-200 code are both treated as failure; the panel, selection and
    // list stay as they were for a retry.
    if (pr !is ApiResult.Ok || pr.code != 200) {
        payCommitting.value = false
        ToastBus.show("收款失敗：" + (if (pr is ApiResult.Ok) pr.msg.ifEmpty { "接口異常" }
            else "接口異常"))
        return
    }
    var printedTag = "（未列印）"
    if (withPrint) {
        val tr = Api.api(
            "/order/postPrintForStaff",
            mapOf("out_trade_no" to o.str("out_trade_no")),
        )
        val printed = tr is ApiResult.Ok && tr.code == 200
        // The payment is already recorded, so a failed print only changes the toast text and is
        // not rolled back.
        printedTag = if (printed) "已發送列印" else "列印發送失敗"
        // 列印失败不阻断已收款
        if (printed) {
            // Only successful prints start a cooldown, keyed by out_trade_no with a millisecond
            // timestamp.
            printCooldownAt.value = printCooldownAt.value +
                (o.str("out_trade_no") to System.currentTimeMillis())
        }
    }

    payCommitting.value = false
    showPay.value = false
    ToastBus.show(
        "已收款 ${payMethodName(channel)} $${money(paid)} $printedTag", kind = "ok",
    )
    // The pick is cleared before reloadAll, which receives the same selected state.
    selected.value = null
    reloadAll(typeF, statusF, count, orders, page, selected, ready, cancelledCount)
}
