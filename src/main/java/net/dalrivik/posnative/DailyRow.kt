/*
 * Pairs a nullable special value with a nullable stock count.
 */
package net.dalrivik.posnative

class DailyRow(val special: Double?, val stock: Int?)
