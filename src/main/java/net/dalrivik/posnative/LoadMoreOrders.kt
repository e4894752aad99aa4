/*
 * Calls loadMore from an extension on a MutableIntState receiver, passing the type, status and
 * order-list states by name, and returns its result.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

suspend fun MutableIntState.loadMoreOrders(
    typeF: MutableState<String>,
    statusF: MutableState<String>,
    orders: MutableState<List<JsonObject>>,
) = loadMore(
    typeF = typeF, statusF = statusF, orders = orders,
)
