package net.dalrivik.posnative

import androidx.compose.runtime.MutableState

/** Callback of [SeatManageModal] that asks to confirm clearing [si]. */
class SeatManageModalClear(
    private val si: SeatInfo,
    private val confirmClearDelegate: MutableState<SeatInfo?>,
) : () -> Unit {
    /**
     * Only stores si for confirmation; no seat is cleared here.
     */
    override operator fun invoke() = seatManageModalSetConfirmClear(
        confirmClearDelegate,
        si,
    )
}
