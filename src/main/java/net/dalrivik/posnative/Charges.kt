/*
 * Groups three Double amounts (cover, svc and total) as a value type.
 */
package net.dalrivik.posnative

data class Charges(val cover: Double, val svc: Double, val total: Double)
