/*
 * Fetches update info on the IO dispatcher and stores it in state.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadUpdateInfo(updateInfo: MutableState<UpdateInfo?>) {
    // A null result skips setUpdateInfo and keeps the previous value.
    withContext(Dispatchers.IO) { fetchUpdateInfoForced() }?.let { setUpdateInfo(updateInfo, it) }
}
