/*
 * Books an order paid at the counter: it creates the order from the cart, marks it paid,
 * optionally asks for printing, then sets offlineOpen to false and clears the cart. committing
 * stays true for the run and is reset on each return path, and failures return before the cart is
 * cleared.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun paidOrderCoroutine(
    channel: String,
    paidAmount: Double,
    withPrint: Boolean,
    committing: MutableState<Boolean>,
    cart: SnapshotStateList<CartLine>,
    serviceType: MutableState<String>,
    selectedTable: MutableState<String?>,
    numberPeople: MutableState<Int>,
    offlineOpen: MutableState<Boolean>,
    menuTick: MutableIntState,
) {
    committing.value = true
    val orderNo = createOrder(cart, serviceType, selectedTable, numberPeople, false)
    if (orderNo == null) {
        committing.value = false
        return
    }
    val r = Api.api("/order/postModifyForPaidForStaff", mapOf(
        "out_trade_no" to orderNo,
        "payment_method" to channel,
        "paid_amount" to paidAmount,
    ))
    // Anything but Ok with code 200 fails; an Ok message is shown when it is non-empty.
    if (r !is ApiResult.Ok || r.code != 200) {
        committing.value = false
        ToastBus.show("入賬失敗：" + (if (r is ApiResult.Ok) r.msg.ifEmpty { "接口異常" } else "接口異常"))
        return
    }
    var printMsg = "（未列印）"
    if (withPrint) {
        val p = Api.api("/order/postPrintForStaff", mapOf("out_trade_no" to orderNo))
        val ok = (p as? ApiResult.Ok)?.code == 200
        printMsg = if (ok) "已發送收據/標籤列印" else "列印發送失敗"
    }
    committing.value = false
    offlineOpen.value = false
    // Read before the cart is cleared, so the toast shows this order's amount.
    val due = dueAmount(cart, serviceType, numberPeople)
    clearCartAfterOrder(cart, menuTick)
    ToastBus.show("線下櫃檯已入賬 $" + money(due) + " " + printMsg, "ok")
}
