package net.dalrivik.posnative

// 长辈点餐费用明细：cover / svc / total
data class ECharges(val cover: Double, val svc: Double, val total: Double)
