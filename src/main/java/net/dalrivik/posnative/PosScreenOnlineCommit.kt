/*
 * Creates an order from the cart and then requests a web payment for it. The order number, the
 * amount due and the payment URL are then put in onlineState for the screen to show. The cart is
 * left as it is.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun posScreenOnlineCommit(
    committing: MutableState<Boolean>,
    cart: SnapshotStateList<CartLine>,
    serviceType: MutableState<String>,
    selectedTable: MutableState<String>,
    numberPeople: MutableState<Int>,
    onlineState: MutableState<OnlinePay?>
) {
    // committing is true only while createOrder runs; it is reset before the payment request
    // starts.
    committing.value = true
    val no = createOrder(cart, serviceType, selectedTable, numberPeople, false)
    committing.value = false
    // A null order number means the order was not created, so no payment is requested and
    // onlineState stays unchanged.
    if (no == null) return
    val amt = dueAmount(cart, serviceType, numberPeople)
    val res = Api.apiData(
        "/payment/payForWeb",
        mapOf("out_trade_no" to no, "type" to 2)
    )
    // The payment URL may sit at the top level or inside "info".
    val url = str(res, "url").ifEmpty { str(res?.getAsJsonObject("info"), "url") }
    onlineState.value = OnlinePay(no, amt, url)
}
