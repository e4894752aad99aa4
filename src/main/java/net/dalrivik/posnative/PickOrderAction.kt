/*
 * Binds one order to a no-argument function object, so a click can later run pick with it.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.JsonObject

class PickOrderAction(
    private val o: JsonObject,
    private val processed: SnapshotStateList<Long>,
    private val selected: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        // The order is fixed at construction, so every call picks that same order.
        processed.pick(selected, o)
    }
}

/** OrderItemContent 以此名稱建立點選動作。 */
typealias OrderClickAction = PickOrderAction
