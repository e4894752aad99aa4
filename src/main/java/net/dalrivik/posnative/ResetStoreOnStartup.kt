package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

fun resetStoreOnStartup(auth: MutableState<Boolean?>) {
    // drop the cached store unless elderly mode is on, then show the login screen
    if (AppState.store.int("elderly_mode") != 1) AppState.store = null
    // Always ends signed out, whether or not the store was kept.
    setRootAuth(auth, false)
}
