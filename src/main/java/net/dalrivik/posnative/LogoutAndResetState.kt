package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

suspend fun logoutAndResetState(auth: MutableState<Boolean?>) {
    // log out, then clear the staff name, cart and discount kept in memory
    Api.logout()
    AppState.staffName = ""; PosCache.staffName = ""
    // The cached store is kept here, unlike logoutAndClearStore, which also drops it.
    AppState.cart.clear(); AppState.posServiceType = "dine"; AppState.discAmt.value = 0.0; AppState.discReason.value = ""
    setRootAuth(auth, false)
}
