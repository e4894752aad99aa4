/*
 * Reads the typed cancel reason from the receiver state and passes it to doCancel on the processed
 * list, along with the selection, dialog, filter, count, paging and ready states.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.JsonObject

suspend fun MutableState<String>.cancelWithReason(
    processed: SnapshotStateList<Long>,
    selected: MutableState<JsonObject?>,
    showCancel: MutableState<Boolean>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
    cancelledCount: MutableIntState,
) {
    // Only the trimmed copy is passed on, and the receiver keeps the text as typed.
    val reason = this.value.trim()
    processed.doCancel(selected, showCancel, typeF, statusF, count, orders, page, ready, cancelledCount, reason)
}
