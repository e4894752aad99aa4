package net.dalrivik.posnative

/** 訂單狀態收斂結果：key 供邏輯判斷（pending/making/done/wait_pickup/cancelled），label 供顯示。 */
data class OrderState(val key: String, val label: String)
