package net.dalrivik.posnative

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The daily supply screen (日常供應). */
class ProductTest : AppTest() {
    private val refused = "請輸入數字（庫存須為整數）"

    /** A menu item as the backend now serves it. */
    private fun menu(id: Int): JsonObject = api("/menu/getListForStaff").getAsJsonArray("list")
        .flatMap { it.asJsonObject.getAsJsonArray("list") }.map { it.asJsonObject }.first { it["menu_id"].asInt == id }

    private fun dailyRow(id: Int): JsonObject? = api("/menu/getDailyListForStaff").getAsJsonArray("list")
        .map { it.asJsonObject }.firstOrNull { it["menu_id"].asInt == id }

    /** A card (merged node) showing both the name and the text. */
    private fun card(name: String, text: String) =
        ui.onAllNodes(hasText(name) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitCard(name: String, text: String, shown: Boolean = true) = try {
        ui.waitUntil(20_000) { card(name, text) == shown }
    } catch (e: Throwable) { throw AssertionError("card $name / $text shown=$shown: ${screenTexts()}", e) }

    /** No node named exactly so (a toast like 「叉燒飯」已下架 may still be showing). */
    private fun gone(name: String) = ui.onAllNodes(hasText(name)).fetchSemanticsNodes().isEmpty()

    private fun field(label: String) = ui.onNodeWithText(label)

    /** Logs in and opens 日常供應; drops toasts so far (the base's collector also catches the previous test's last one). */
    private fun openSupply(item: String = "叉燒飯") { loginToMain(); click("日常供應"); waitText(item); toasts.clear() }

    // Job: the menu by category, each card with its daily row (stock, special) and sold-out / off-shelf tags.
    @Test fun menuByCategory() {
        api("/menu/postModifyForDailyForStaff", """{"menu_id":102,"special_price":null,"stock":0}""")
        openSupply()
        waitCard("叉燒飯", "庫存 20")
        waitCard("餐蛋麵", "估清")
        assertTrue(card("餐蛋麵", "庫存 0") && !card("叉燒飯", "估清"))
        click("小食")
        waitCard("咖喱魚蛋", "已下架")
        assertTrue(card("西多士", "庫存 不限") && !card("西多士", "已下架"))
        click("港式飲品")
        waitText("港式奶茶")
        assertTrue(gone("叉燒飯"))
    }

    // Job: picking an item fills the panel from its daily row and its own settings.
    @Test fun pickFillsPanel() {
        api("/menu/postModifyForDailyForStaff", """{"menu_id":101,"special_price":40,"stock":12,"default_stock":20,"warn_stock":5}""")
        openSupply()
        waitText("特價 $40.00")
        click("叉燒飯")
        waitText("「叉燒飯」今日供應")
        field("特價").assert(hasText("40"))
        field("今日庫存").assert(hasText("12"))
        field("預設庫存").assert(hasText("20"))
        field("預警").assert(hasText("5"))
    }

    // Job: saving puts the daily row in the backend, updates the card, and ordering (落單) shows it.
    @Test fun saveReachesOrdering() {
        openSupply()
        click("叉燒飯")
        field("特價").performTextReplacement("38.5")
        field("今日庫存").performTextReplacement("0")
        val tick = AppState.menuSyncTick.value
        click("保存")
        waitToast("「叉燒飯」已保存")
        waitText("特價 $38.50"); waitText("庫存 0")
        waitCard("叉燒飯", "估清")
        ui.waitUntil(5_000) { AppState.menuSyncTick.value > tick }
        val row = dailyRow(101)!!
        assertEquals(38.5, row["special_price"].asDouble, 0.001)
        assertEquals(0, row["stock"].asInt)
        assertEquals(20, menu(101)["default_stock"].asInt)
        click("落單")
        waitCard("叉燒飯", "38.50")
        waitCard("叉燒飯", "估清")
    }

    // Job: off and on the shelf; the backend holds the status and ordering hides an off-shelf item.
    @Test fun shelfOffAndOn() {
        openSupply()
        click("叉燒飯")
        val tick = AppState.menuSyncTick.value
        click("下架")
        waitToast("「叉燒飯」已下架")
        waitCard("叉燒飯", "已下架")
        ui.waitUntil(5_000) { AppState.menuSyncTick.value > tick }
        assertEquals(0, menu(101)["status"].asInt)
        click("落單")
        waitText("餐蛋麵")
        assertTrue(gone("叉燒飯"))
        click("日常供應")
        waitCard("叉燒飯", "已下架")
        click("叉燒飯")
        click("上架")
        waitToast("「叉燒飯」已上架")
        waitCard("叉燒飯", "已下架", shown = false)
        assertEquals(1, menu(101)["status"].asInt)
    }

    // Rule: the panel's parsing: non-numbers and non-integer stocks are refused before any call; empty fields send null.
    @Test fun panelParsing() {
        openSupply()
        click("叉燒飯")
        field("特價").performTextReplacement("abc")
        field("今日庫存").performTextReplacement("0")
        click("保存")
        waitToast(refused)
        // another item saved after it: the refused save must not have reached the backend
        click("餐蛋麵")
        field("預警").performTextReplacement("3")
        click("保存")
        waitToast("「餐蛋麵」已保存")
        assertEquals(20, dailyRow(101)!!["stock"].asInt)
        assertEquals(3, menu(102)["warn_stock"].asInt)
        click("叉燒飯")
        field("今日庫存").performTextReplacement("3.5")
        click("保存")
        ui.waitUntil(5_000) { toasts.count { it == refused } == 2 }
        assertFalse(toasts.contains("「叉燒飯」已保存"))
        for (f in listOf("特價", "今日庫存", "預設庫存", "預警")) field(f).performTextReplacement("")
        click("保存")
        waitToast("「叉燒飯」已保存")
        waitCard("叉燒飯", "庫存 不限")
        val m = menu(101)
        assertTrue(m["default_stock"].isJsonNull && m["warn_stock"].isJsonNull && m["stock"].isJsonNull && m["special_price"].isJsonNull)
        assertNull(dailyRow(101))
    }

    // Rule: effStock (daily row over the item's own stock, null = unlimited) and isSoldOut (is_supply 0 or stock 0).
    @Test fun stockAndSoldOutRules() {
        val m = json("""{"menu_id":1,"is_supply":1,"stock":7}""")
        val unlimited = json("""{"menu_id":1,"is_supply":1,"stock":null}""")
        val none = mutableStateOf(emptyMap<Int, DailyRow>())
        assertEquals(7, effStock(none, m))
        assertNull(effStock(none, unlimited))
        assertEquals(3, effStock(mutableStateOf(mapOf(1 to DailyRow(null, 3))), m))
        assertNull(effStock(mutableStateOf(mapOf(1 to DailyRow(9.0, null))), m))
        assertEquals(7, effStock(mutableStateOf(mapOf(2 to DailyRow(null, 0))), m))
        assertFalse(isSoldOut(none, m))
        assertFalse(isSoldOut(none, unlimited))
        assertTrue(isSoldOut(none, json("""{"menu_id":1,"is_supply":0,"stock":7}""")))
        assertTrue(isSoldOut(none, json("""{"menu_id":1,"is_supply":1,"stock":0}""")))
        assertTrue(isSoldOut(mutableStateOf(mapOf(1 to DailyRow(null, 0))), m))
    }
}
