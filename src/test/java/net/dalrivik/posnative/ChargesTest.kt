package net.dalrivik.posnative

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test

/** Ordering rules in Cart.kt: unit price, cart merging and the charges' floor, called directly. */
class ChargesTest : AppTest() {
    private val dine = mutableStateOf("dine")
    private val take = mutableStateOf("take")
    private val milkTea get() = json("""{"menu_id":103,"name":"港式奶茶","price":20,"price_take":18,"special_price":null}""")

    // price: dine price / take price (falls back to price), a special price wins for both; options, sub-options and combo qty add up
    @Test fun unitPrice() {
        assertEquals(listOf(20.0, 18.0), listOf(menuPrice(dine, milkTea), menuPrice(take, milkTea)))
        assertEquals(20.0, menuPrice(take, json("""{"price":20}""")), 0.0)
        val special = json("""{"price":20,"price_take":18,"special_price":15}""")
        assertEquals(listOf(15.0, 15.0), listOf(menuPrice(dine, special), menuPrice(take, special)))
        val iced = OptVal(2, "凍", 2.0, mapOf(2L to listOf(OptVal(5, "走冰", 1.0))))
        val line = CartLine(milkTea, 1, mapOf(1L to listOf(iced)), mapOf(1L to listOf(OptVal(22, "凍檸茶", 10.0, qty = 2))))
        assertEquals(43.0, linePrice(dine, line), 0.001)
        assertEquals("凍、走冰、凍檸茶×2", elderlyPosSpecDesc(line))
    }

    // cart: the same item with the same options adds to its line; other options make a new line
    @Test fun addMergesSameOptionsOnly() {
        val cart = mutableStateListOf<CartLine>()
        val hot = mapOf(1L to listOf(OptVal(1, "熱", 0.0)))
        addToCart(cart, milkTea, hot, emptyMap())
        addToCart(cart, milkTea, mapOf(1L to listOf(OptVal(1, "熱", 0.0))), emptyMap())
        addToCart(cart, milkTea, mapOf(1L to listOf(OptVal(2, "凍", 2.0))), emptyMap())
        assertEquals(listOf(2, 1), cart.map { it.qty })
    }

    // charges: a discount larger than the bill leaves 0, never less
    @Test fun totalNotBelowZero() {
        AppState.store = json("""{"cover_charge":2,"service_charge_rate":10}""")
        AppState.discAmt.value = 100.0
        val ch = charges(listOf(CartLine(milkTea, 2, emptyMap(), emptyMap())), dine, mutableStateOf(1))
        assertEquals(Charges(2.0, 4.0, 0.0), ch)
    }
}
