package net.dalrivik.posnative

/** 桌位現況 */
data class SeatInfo(val seat: String, val occupied: Boolean, val cleanable: Boolean,
                            val otn: String, val people: Int, val mins: Int, val stateLabel: String)
