package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Same body as checkAuthAndIncrementSession; either name gives identical behavior.
 */
suspend fun checkAuthAndBumpSession(auth: MutableState<Boolean?>, session: MutableIntState) {
    checkAuth(auth)
    session.intValue = session.intValue + 1  // re-check auth, then bump the session counter
}
