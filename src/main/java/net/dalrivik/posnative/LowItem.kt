/*
 * Holds one stock item with its unit, current quantity and minimum level.
 */
package net.dalrivik.posnative

data class LowItem(val name: String, val unit: String, val qty: Double, val min: Double)
