/*
 * Runs processItem for one order id from an extension on the SnapshotStateList<Long> receiver,
 * passing the filter, count, order-list, page, selection and ready states by name, and returns its
 * result.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.JsonObject

suspend fun SnapshotStateList<Long>.processOrderItem(
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    count: MutableIntState,
    orders: MutableState<List<JsonObject>>,
    page: MutableIntState,
    selected: MutableState<JsonObject?>,
    ready: MutableState<Boolean>,
    id: Long,
) = processItem(
    typeF = typeF, statusF = statusF, count = count, orders = orders, page = page, selected = selected, ready = ready,
    id = id,
)
