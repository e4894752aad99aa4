/*
 * Posts an item refund, then on success toasts the refunded amount and refetches all order state;
 * on failure it only toasts and changes nothing.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** suspend post-mutate-refetch: POST then reloadAll */
suspend fun refundItem(
    target: JsonObject,
    qty: Int,
    reason: String,
    selected: MutableState<JsonObject?>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
    cancelledCount: MutableIntState,
) {
    val r = Api.api(
        "/order/postModifyForItemRefundForStaff",
        mapOf("order_item_id" to target.int("order_item_id"),
            "quantity" to qty, "refund_reason" to reason),
    )
    if (r is ApiResult.Ok && r.code == 200) {
        // The refunded amount is read from the info object in the response data, not computed
        // locally from the item.
        val refund = r.data?.getAsJsonObject("info").num("refund_amount")
        ToastBus.show(
            "已退 ${qty} 份 · 退款 $${money(refund)}（請櫃檯另行退現）", kind = "ok",
        )
        // The selection is cleared before the full reload, in the same order confirmPayment uses.
        selected.value = null
        reloadAll(typeF, statusF, count, orders, page, selected, ready, cancelledCount)
    } else {
        // A non-Ok result and an Ok result with an empty message both show the same fallback text.
        ToastBus.show("退菜失敗：" + (if (r is ApiResult.Ok) r.msg.ifEmpty { "接口異常" }
            else "接口異常"))
    }
}
