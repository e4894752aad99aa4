package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun checkAuthAndIncrementSession(auth: MutableState<Boolean?>, session: MutableIntState) {
    // If checkAuth throws, the session counter is not incremented.
    checkAuth(auth)
    session.intValue = session.intValue + 1  // re-check auth, then bump the session counter
}
