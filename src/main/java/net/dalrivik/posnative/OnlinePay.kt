package net.dalrivik.posnative

/** 線上支付結果載體 */
class OnlinePay(val otn: String, val total: Double, val url: String?)
