/*
 * Lists the app's four pages, each with its on-screen label.
 */
package net.dalrivik.posnative

enum class Page(val label: String) { POS("落單"), SALES("銷售"), ORDERS("訂單"), PRODUCT("日常供應") }
