// Sales figures of the stand-in merchant backend (stubs/MerchantBackend.kt): NOT the real server.
// Everything is computed at request time from the kept orders; field names are the ones SalesScreen*.kt read.
// "valid" order = paid or pay-later, not cancelled; "net" = total_amount minus refunded lines.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

internal class SalesFigures(private val orders: List<StubOrder>, private val categoryNames: Map<Int, String>) {

    private fun net(o: StubOrder) = money((o.total - o.refundAmount).coerceAtLeast(0.0))
    private fun hour(o: StubOrder) = o.createTime.substring(11, 13).toInt()
    private fun pct(part: Double, whole: Double) = if (whole > 0) (part / whole * 100).roundToInt() else 0
    private fun pct1(part: Double, whole: Double) = if (whole > 0) money(part / whole * 100) else 0.0
    private fun arr(xs: List<Any>) = JsonArray().apply { xs.forEach { if (it is Number) add(it) else add(it.toString()) } }
    private fun fmt(x: Double) = "%,.2f".format(Locale.US, x)

    private fun payName(code: String) = when (code) {
        "1", "95" -> "微信支付"; "2" -> "QFPay"; "91" -> "現金"; "92" -> "八達通"
        "93" -> "轉數快 FPS"; "94" -> "信用卡"; "96" -> "支付寶"; "" -> "其他"; else -> "其他($code)"
    }

    private fun daypart(h: Int) = when (h) {
        in 6..10 -> "早市"; in 11..13 -> "午市"; in 14..16 -> "下午茶"; in 17..20 -> "晚市"; else -> "宵夜"
    }

    /** top [[name, qty]], payment {labels, vals %}, category {labels, vals %}: shared by live and chart data. */
    private fun addBreakdowns(j: JsonObject, valid: List<StubOrder>) {
        val qty = LinkedHashMap<String, Int>()
        val cat = LinkedHashMap<String, Double>()
        valid.flatMap { it.items }.forEach { i ->
            val left = i.quantity - i.refundQuantity
            if (left > 0) qty[i.name] = (qty[i.name] ?: 0) + left
            val c = categoryNames[i.categoryId] ?: "其他"
            cat[c] = (cat[c] ?: 0.0) + i.price * left
        }
        j.add("top", JsonArray().apply {
            qty.entries.sortedByDescending { it.value }.take(10).forEach { (n, q) -> add(arr(listOf(n, q))) }
        })
        val pay = LinkedHashMap<String, Double>()
        valid.filter { it.paidTime.isNotEmpty() }.forEach { o -> pay[payName(o.paymentMethod)] = (pay[payName(o.paymentMethod)] ?: 0.0) + net(o) }
        j.add("payment", ratio(pay))
        j.add("category", ratio(cat.filterValues { it > 0 }))
    }

    private fun ratio(m: Map<String, Double>): JsonObject {
        val total = m.values.sum()
        val sorted = m.entries.sortedByDescending { it.value }
        return JsonObject().apply {
            add("labels", arr(sorted.map { it.key })); add("vals", arr(sorted.map { pct1(it.value, total) }))
        }
    }

    /** /order/getTodayLiveForStaff data.info */
    fun todayLive(): JsonObject {
        val day = LocalDate.now().toString()
        val t = orders.filter { it.day == day }
        val v = t.filter { it.valid }
        val making = v.filter { it.status == 22 || it.statusMake != 12 }
        val unpaid = t.filter { !it.cancelled && it.isPayLater == 1 && it.paidTime.isEmpty() }
        val cancelled = t.filter { it.cancelled }
        val refunded = t.filter { !it.cancelled && it.refundAmount > 0 }
        val hours = DoubleArray(24).also { h -> v.forEach { h[hour(it)] += net(it) } }
        val revenue = money(v.sumOf { net(it) })
        val guests = v.sumOf { it.numberPeople }
        return JsonObject().apply {
            addProperty("revenue", revenue); addProperty("guests", guests); addProperty("orders", v.size)
            addProperty("avg", if (guests > 0) money(revenue / guests) else 0.0)
            addProperty("making_count", making.size); addProperty("making_amount", money(making.sumOf { net(it) }))
            addProperty("unpaid_count", unpaid.size); addProperty("unpaid_amount", money(unpaid.sumOf { net(it) }))
            addProperty("cancel_count", cancelled.size); addProperty("cancel_amount", money(cancelled.sumOf { it.total }))
            addProperty("refund_count", refunded.size); addProperty("refund_amount", money(refunded.sumOf { it.refundAmount }))
            addProperty("done_count", v.size - making.size)
            add("hours", arr(hours.map { money(it) }))
            addProperty("updated_at", nowTs())
            addBreakdowns(this, v)
        }
    }

    /** /order/getInfoForStatisticChartForStaff data.info: range 1 = the day `date`, 2 = 7 days / 3 = 30 days ending at `date`;
     *  channel 0 = all, 1 = dine-in only, 2 = take-away only. */
    fun chart(range: Int, date: LocalDate, channel: Int): JsonObject {
        val days = when (range) { 2 -> 7; 3 -> 30; else -> 1 }
        val dates = (days - 1 downTo 0).map { date.minusDays(it.toLong()) }
        val keys = dates.map { it.toString() }.toSet()
        val p = orders.filter { it.day in keys && (channel == 0 || it.type == channel) }
        val v = p.filter { it.valid }
        val revenue = money(v.sumOf { net(it) })
        val guests = v.sumOf { it.numberPeople }
        val refunded = p.filter { !it.cancelled && it.refundAmount > 0 }
        val cancelled = p.filter { it.cancelled }
        return JsonObject().apply {
            add("kpi", JsonObject().apply {
                addProperty("revenue", revenue); addProperty("guests", guests); addProperty("orders", v.size)
                addProperty("avg", if (guests > 0) money(revenue / guests) else 0.0)
                addProperty("refund_count", refunded.size); addProperty("refund_amount", money(refunded.sumOf { it.refundAmount }))
            })
            add("channel", JsonObject().apply {
                addProperty("dine", money(v.filter { it.type == 1 }.sumOf { net(it) }))
                addProperty("take", money(v.filter { it.type == 2 }.sumOf { net(it) }))
            })
            add("cancels", JsonObject().apply {
                addProperty("count", cancelled.size); addProperty("amount", money(cancelled.sumOf { it.total }))
            })
            add("source", JsonObject().apply {
                for (src in listOf("self", "staff")) {
                    val s = v.filter { it.source == src }
                    val amt = money(s.sumOf { net(it) })
                    add(src, JsonObject().apply {
                        addProperty("count", s.size); addProperty("amount", amt)
                        addProperty("rate", pct(s.size.toDouble(), v.size.toDouble())); addProperty("percent", pct(amt, revenue))
                    })
                }
            })
            val parts = listOf("早市", "午市", "下午茶", "晚市", "宵夜")
            add("daypart", JsonObject().apply {
                add("labels", arr(parts))
                add("vals", arr(parts.map { d -> money(v.filter { daypart(hour(it)) == d }.sumOf { net(it) }) }))
            })
            val md = DateTimeFormatter.ofPattern("MM-dd")
            add("trend", JsonObject().apply {
                add("labels", arr(dates.map { it.format(md) }))
                add("dine", arr(dates.map { d -> money(v.filter { it.type == 1 && it.day == d.toString() }.sumOf { net(it) }) }))
                add("take", arr(dates.map { d -> money(v.filter { it.type == 2 && it.day == d.toString() }.sumOf { net(it) }) }))
            })
            addBreakdowns(this, v)
        }
    }

    /** /order/getAiInsightForStaff over the last 7 days (today included): data, or null and the 404 msg
     *  when fewer than 3 paid orders. Stand-in for the AI gateway: plain text from the figures. */
    fun insight(lowStock: List<String>): Pair<JsonObject?, String?> {
        val today = LocalDate.now()
        val from = today.minusDays(6).toString()
        val paid = orders.count { it.day >= from && it.day <= today.toString() && !it.cancelled && it.paidTime.isNotEmpty() }
        if (paid < 3) return null to "近 7 日已付款訂單只有 $paid 單（最少 3 單），經營數據不足，暫無法生成洞察。"
        val c = chart(2, today, 0)
        val kpi = c.getAsJsonObject("kpi"); val ch = c.getAsJsonObject("channel"); val cx = c.getAsJsonObject("cancels")
        val dine = ch["dine"].asDouble; val take = ch["take"].asDouble
        val top = c.getAsJsonArray("top").map { it.asJsonArray }
        val valid = orders.filter { it.day >= from && it.valid }
        val byHour = valid.groupBy { hour(it) }.mapValues { (_, os) -> os.sumOf { net(it) } }.maxByOrNull { it.value }
        val report = mutableListOf(
            "• 近 7 日有效訂單 ${kpi["orders"].asInt} 單，營業額 \$${fmt(kpi["revenue"].asDouble)}（已扣退款），" +
                "就餐 ${kpi["guests"].asInt} 人次，平均每人 \$${fmt(kpi["avg"].asDouble)}。",
            "• 堂食 \$${fmt(dine)}、外賣自取 \$${fmt(take)}，自取佔 ${pct(take, dine + take)}%。",
        )
        if (top.isNotEmpty()) report += "• 最暢銷：" + top.take(3).joinToString("、") { "${it[0].asString}（${it[1].asInt} 份）" } + "。"
        if (byHour != null) report += "• 最旺時段 %02d:00–%02d:00，營業額 \$%s。".format(byHour.key, (byHour.key + 1) % 24, fmt(byHour.value))
        if (cx["count"].asInt > 0 || kpi["refund_count"].asInt > 0)
            report += "• 取消 ${cx["count"].asInt} 單（\$${fmt(cx["amount"].asDouble)}），退菜 ${kpi["refund_count"].asInt} 單（\$${fmt(kpi["refund_amount"].asDouble)}）。"
        val plan = mutableListOf<String>()
        if (lowStock.isNotEmpty()) plan += "• 低庫存：${lowStock.joinToString("、")}，請盡快補貨，以免影響出品。"
        if (top.isNotEmpty()) plan += "• 確保「${top[0][0].asString}」備貨充足，繁忙時段前預先準備。"
        plan += if (pct(take, dine + take) < 20) "• 自取佔比偏低，可推廣外賣自取優惠。" else "• 自取需求穩定，可在繁忙時段加設取餐提示。"
        if (cx["count"].asInt > 0) plan += "• 留意廢單原因，減少取消。"
        return JsonObject().apply {
            addProperty("insight", (report + plan).joinToString("\n"))
            addProperty("report", report.joinToString("\n")); addProperty("plan", plan.joinToString("\n"))
            addProperty("generated_at", nowTs()); addProperty("from_cache", 0)
        } to null
    }
}
