/*
 * Calls processAll from an extension on the SnapshotStateList<Long> receiver, passing the
 * selection, filter, count, order-list, page and ready states by name; the expression body returns
 * what processAll returns.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.JsonObject

suspend fun SnapshotStateList<Long>.processAllOrders(
    selected: MutableState<JsonObject?>,
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    ready: MutableState<Boolean>,
) = processAll(
    selected = selected, typeF = typeF, statusF = statusF, count = count, orders = orders, page = page, ready = ready,
)
