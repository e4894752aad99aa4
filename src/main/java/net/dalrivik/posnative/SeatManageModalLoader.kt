package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/** Coroutine body of [SeatManageModal] that reloads the seats and orders. */
class SeatManageModalLoader(
    private val seatsDelegate: MutableState<List<JsonObject>>,
    private val ordersDelegate: MutableState<List<JsonObject>>,
) {
    /**
     * Takes no arguments; both lists are written through the delegates given at construction.
     */
    suspend operator fun invoke(
    ) = seatManageModalLoad(
        seatsDelegate,
        ordersDelegate,
    )
}
