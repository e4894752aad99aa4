package net.dalrivik.posnative

internal class DailyRow(val special: Double?, val stock: Int?)
