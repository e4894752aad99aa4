/*
 * Creates a pay-later order from the cart. Only when an order number comes back does it clear the
 * cart and show a success toast.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun posScreenPayLaterCommit(
    committing: MutableState<Boolean>,
    cart: SnapshotStateList<CartLine>,
    serviceType: MutableState<String>,
    selectedTable: MutableState<String>,
    numberPeople: MutableState<Int>,
    menuTick: MutableIntState
) {
    committing.value = true
    // Passes true here, where the online path passes false.
    val orderNo = createOrder(cart, serviceType, selectedTable, numberPeople, true)
    committing.value = false
    // On a null order number the cart is kept and no toast is shown.
    orderNo?.let {
        clearCartAfterOrder(cart, menuTick)
        ToastBus.show("落單成功（後付）已推送廚房！", "ok")
    }
}
