/*
 * Clears one seat through the staff API and then refreshes the shared state. run marks target's
 * seat as busy, posts target.otn, clears the busy marker, and on success reloads the seats and
 * orders into their delegates; otherwise it shows an error toast.
 */
package net.dalrivik.posnative

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Coroutine body of [SeatManageModal] that clears the seat of [target]
 * and reloads the seats and orders on success.
 */
class SeatManageModalClearSeat(
    private val target: SeatInfo,
    private val si: SeatInfo,
    private val busySeatDelegate: MutableState<String>,
    private val seatsDelegate: MutableState<List<JsonObject>>,
    private val ordersDelegate: MutableState<List<JsonObject>>,
) {
    suspend fun run() {
        seatManageModalSetBusySeat(busySeatDelegate, target.seat)
        val r = Api.api(
            "/order/postModifyForSeatClearedForStaff",
            mapOf("out_trade_no" to target.otn),
        )
        // The busy marker is reset before the result is checked, so it is cleared on success and
        // on failure alike.
        seatManageModalSetBusySeat(busySeatDelegate, "")

        if (r is ApiResult.Ok && r.code == 200) {
            ToastBus.show("桌位 ${si.seat} 已清桌釋放", "ok")
            seatManageModalLoad(seatsDelegate, ordersDelegate)
        } else {
            // A non-Ok result, or an Ok with an empty msg, falls back to the fixed text.
            val msg = (if (r is ApiResult.Ok) r.msg else "").ifEmpty { "接口異常" }
            ToastBus.show("清桌失敗：$msg")
        }
    }
}
