package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

suspend fun logoutAndClearStore(auth: MutableState<Boolean?>) {
    // Runs first; if it throws, local state is left untouched and auth stays unchanged.
    Api.logout()
    // drop the in-memory store, identity and cart so the next login starts clean
    AppState.store = null; AppState.staffName = ""; PosCache.storeJson = null; PosCache.staffName = ""
    AppState.cart.clear(); AppState.posServiceType = "dine"; AppState.posServiceDefaultApplied = false
    setRootAuth(auth, false)
}
