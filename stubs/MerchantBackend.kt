// Stand-in for the merchant backend the POS app (net.dalrivik.posnative) talks to: NOT the real server.
// Test code: tests start it in-process (MerchantBackend().start()); `main` runs it on its own.
// All state is in memory, seeded from stubs/seed.json (path relative to the working directory).
// The API is written from the app's calls and the fields its code reads.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class StubItem(
    val id: Long, val menuId: Int, val categoryId: Int, val name: String, val spec: String,
    val quantity: Int, val price: Double,
) {
    var refundQuantity = 0
    var statusMake = 0
    fun json() = JsonObject().apply {
        addProperty("order_item_id", id); addProperty("menu_id", menuId); addProperty("name", name)
        addProperty("spec", spec); addProperty("quantity", quantity); addProperty("refund_quantity", refundQuantity)
        addProperty("price", price); addProperty("amount", money(price * quantity)); addProperty("status_make", statusMake)
    }
}

internal class StubOrder(
    val otn: String, val sequence: String, val type: Int, val source: String, val createTime: String,
    val staffName: String, val numberSeat: String, val numberPeople: Int, val items: List<StubItem>,
    val subtotal: Double, val cover: Double, val service: Double, val discount: Double,
    val discountReason: String, val total: Double, val isPayLater: Int, val clientUuid: String?,
) {
    var status = 0
    var statusMake = 0
    var paidTime = ""
    var paymentMethod = ""
    var paidAmount = 0.0
    var cancelReason = ""
    var seatCleared = 0
    val logs = ArrayList<JsonObject>()

    val cancelled get() = status == 41 || status == 42
    /** Counts as business: paid, or a pay-later order (bill still open), and not cancelled. */
    val valid get() = !cancelled && (paidTime.isNotEmpty() || isPayLater == 1)
    val refundAmount get() = money(items.sumOf { it.price * it.refundQuantity })
    val day get() = createTime.substring(0, 10)

    /** Re-derives status / status_make from payment and the kitchen state of the lines. */
    fun refresh() {
        if (cancelled) return
        if (items.all { it.statusMake == 12 || it.refundQuantity >= it.quantity }) statusMake = 12
        val active = paidTime.isNotEmpty() || isPayLater == 1
        status = when {
            !active -> 0
            type == 1 -> if (statusMake == 12) 12 else 11
            status == 23 -> 23
            else -> if (statusMake == 12) 22 else 21
        }
    }

    fun log(content: String, who: String) {
        logs.add(JsonObject().apply {
            addProperty("create_time", nowTs()); addProperty("content", content); addProperty("staff_name", who)
        })
    }

    fun json() = JsonObject().apply {
        addProperty("out_trade_no", otn); addProperty("sequence", sequence); addProperty("type", type)
        addProperty("source", source); addProperty("status", status); addProperty("status_make", statusMake)
        addProperty("is_pay_later", isPayLater); addProperty("paid_time", paidTime)
        addProperty("payment_method", paymentMethod); addProperty("paid_amount", paidAmount)
        addProperty("cancel_reason", cancelReason); addProperty("total_amount", total)
        addProperty("subtotal_amount", subtotal); addProperty("cover_amount", cover)
        addProperty("service_amount", service); addProperty("discount_amount", discount)
        addProperty("discount_reason", discountReason); addProperty("number_seat", numberSeat)
        addProperty("number_people", numberPeople); addProperty("seat_cleared", seatCleared)
        addProperty("create_time", createTime); addProperty("staff_name", staffName)
        add("items", JsonArray().apply { items.forEach { add(it.json()) } })
    }
}

/** Today's supply row of one menu item: special price and stock left (null = unlimited). */
private class Daily(var special: Double?, var stock: Int?)

/** A business error: answered as code 400 with this msg. */
private class Bad(msg: String) : Exception(msg)

private val TS: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun nowTs(): String = LocalDateTime.now().format(TS)
internal fun money(x: Double): Double = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toDouble()

// Lenient readers: the app's Gson sends numbers as 1 or 1.0, drops null map entries, and some callers send strings.
private fun JsonObject.el(k: String): JsonElement? = get(k)?.takeIf { !it.isJsonNull }
private fun JsonObject.jStr(k: String): String? = el(k)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.jDbl(k: String): Double? = jStr(k)?.trim()?.toDoubleOrNull()
private fun JsonObject.jInt(k: String): Int? = jDbl(k)?.toInt()
private fun JsonObject.jArr(k: String): JsonArray = el(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
private fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }

class MerchantBackend(
    seedFile: File = File("stubs/seed.json"),
    versionFile: File = File("stubs/version-posnative.json"),
    private val storageDir: File = File("stubs/storage"),
) {
    private val lock = Any()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Text served at GET /download/version-posnative.json; a test may replace it. */
    @Volatile var versionJson: String = versionFile.readText(Charsets.UTF_8)

    private val seed = JsonParser.parseString(seedFile.readText(Charsets.UTF_8)).asJsonObject
    private val store = seed.getAsJsonObject("store").deepCopy()
    private val staff = seed.jArr("staff").objs()
    private val categories = seed.jArr("categories").objs().sortedBy { it.jInt("sort") ?: 0 }
    private val menus = LinkedHashMap<Int, JsonObject>().apply {
        seed.jArr("menus").objs().forEach { put(it.jInt("menu_id")!!, it.deepCopy()) }
    }
    private val seats = seed.jArr("seats").objs()
    private val materials = seed.jArr("materials").objs().map { it.deepCopy() }
    private val recipes: Map<Int, List<Pair<Int, Double>>> = seed.getAsJsonObject("recipes")?.entrySet()
        ?.associate { (k, v) -> k.toInt() to v.asJsonArray.objs().map { it.jInt("material_id")!! to it.jDbl("qty")!! } }
        ?: emptyMap()

    private val tokens = HashMap<String, JsonObject>()     // token -> staff row
    private val orders = ArrayList<StubOrder>()
    private val jobs = ArrayList<String>()
    private val daily = HashMap<Int, Daily>()
    private var dailyDate = ""
    private var menuRev = 1
    private var otnSeq = 0
    private var itemSeq = 0L

    // ---------------------------------------------------------------- lifecycle and test hooks

    fun start(port: Int = 0): MerchantBackend {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val p = Executors.newFixedThreadPool(8) { r -> Thread(r, "merchant-stub").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s; pool = p
        return this
    }

    val url: String get() = "http://127.0.0.1:" + (server ?: error("MerchantBackend not started")).address.port

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    /** The online payment provider reports success: status 0 -> 11 (dine) / 21 (take), payment_method "1". */
    fun markOnlinePaid(otn: String): Boolean = synchronized(lock) {
        val o = orders.find { it.otn == otn } ?: return false
        if (o.status != 0) return false
        o.paidTime = nowTs(); o.paymentMethod = "1"; o.paidAmount = o.total
        o.refresh(); o.log("線上支付成功 $" + o.total, "線上支付")
        true
    }

    /** The online payment provider reports the payment cancelled/expired: status 0 -> 41. */
    fun markOnlineCancelled(otn: String): Boolean = synchronized(lock) {
        val o = orders.find { it.otn == otn } ?: return false
        if (o.status != 0) return false
        o.status = 41; o.cancelReason = "線上支付取消"
        o.log("線上支付取消", "線上支付")
        true
    }

    /** Changes one store setting, e.g. setStore("elderly_mode", 1). */
    fun setStore(key: String, value: Any) = synchronized(lock) { store.add(key, gson.toJsonTree(value)) }

    /** out_trade_no of every postPrintForStaff call, oldest first. */
    val printJobs: List<String> get() = synchronized(lock) { jobs.toList() }

    /** The order as the API gives it (data.info of getInfoByOutTradeNoForStaff), or null. */
    fun order(otn: String): JsonObject? = synchronized(lock) { orders.find { it.otn == otn }?.json() }

    /** Every kept order, oldest first, as the API gives them. */
    fun orders(): List<JsonObject> = synchronized(lock) { orders.map { it.json() } }

    // ---------------------------------------------------------------- HTTP

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val (status, body) = when {
                path.startsWith("/storage/") -> return picture(ex, path)
                path.startsWith("/api/") -> 200 to api(path.removePrefix("/api"), ex)
                path == "/download/version-posnative.json" -> 200 to versionJson
                path.startsWith("/pay/") -> 200 to payPage(path.removePrefix("/pay/"))
                else -> 404 to gson.toJson(reply(404, "找不到資源：$path"))
            }
            send(ex, status, body)
        } catch (e: Exception) {
            send(ex, 500, gson.toJson(reply(500, "stub error: ${e.message}")))
        } finally {
            ex.close()
        }
    }

    /** GET /storage/<dir>/[thumb/]<file>: a file from stubs/storage; a thumb is the same file. Unknown: 404. */
    private fun picture(ex: HttpExchange, path: String) {
        val f = File(storageDir, path.removePrefix("/storage/").replace("thumb/", ""))
        if (!f.isFile) return send(ex, 404, gson.toJson(reply(404, "找不到資源：$path")))
        ex.responseHeaders.set("Content-Type", "image/png")
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.write(f.readBytes())
    }

    private fun send(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun reply(code: Int, msg: String, data: JsonObject? = null) = JsonObject().apply {
        addProperty("code", code); addProperty("msg", msg); if (data != null) add("data", data)
    }

    private fun ok(data: JsonObject = JsonObject()) = reply(200, "", data)
    private fun info(o: JsonObject) = ok(JsonObject().apply { add("info", o) })
    private fun list(items: List<JsonElement>) = ok(JsonObject().apply { add("list", JsonArray().apply { items.forEach { add(it) } }) })

    private fun api(path: String, ex: HttpExchange): String {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val params = try {
            if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return gson.toJson(reply(400, "請求格式錯誤"))
        }
        val token = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("token=") }?.removePrefix("token=")
        val out = synchronized(lock) {
            val me = token?.let { tokens[it] }
            if (!path.startsWith("/login/") && me == null) reply(101, "登入已過期")
            else try { route(path, params, me, token, ex) } catch (b: Bad) { reply(400, b.message ?: "操作失敗") }
        }
        return gson.toJson(out)
    }

    private fun payPage(otn: String): String = synchronized(lock) {
        val o = orders.find { it.otn == otn } ?: return gson.toJson(reply(404, "訂單不存在"))
        gson.toJson(ok(JsonObject().apply {
            addProperty("out_trade_no", o.otn); addProperty("total_amount", o.total); addProperty("status", o.status)
        }))
    }

    // ---------------------------------------------------------------- routes

    private fun route(path: String, p: JsonObject, me: JsonObject?, token: String?, ex: HttpExchange): JsonObject {
        val who = me?.jStr("name") ?: ""
        return when (path) {
            "/login/postLoginForStaff" -> {
                val s = staff.find {
                    it.jStr("brand") == (p.jStr("brand") ?: "").trim() && it.jStr("username") == (p.jStr("username") ?: "").trim() &&
                        it.jStr("password") == p.jStr("password")
                } ?: throw Bad("帳號或密碼錯誤")
                login(s, ex)
            }
            "/login/postLoginByPinForStaff" -> {
                val s = staff.find {
                    it.jInt("store_id") == p.jInt("store_id") && it.jInt("staff_id") == p.jInt("staff_id") && it.jStr("pin") == p.jStr("pin")
                } ?: throw Bad("PIN 錯誤")
                login(s, ex)
            }
            "/login/postLogout" -> { token?.let { tokens.remove(it) }; ok() }
            "/login/getStaffListForStaff" -> {
                val storeId = p.jInt("store_id") ?: store.jInt("store_id")
                list(staff.filter { it.jInt("store_id") == storeId }.map { s ->
                    JsonObject().apply { addProperty("staff_id", s.jInt("staff_id")); addProperty("name", s.jStr("name")) }
                })
            }
            "/store/getInfoForStaff" -> info(store.deepCopy())
            "/staff/getInfoForStaff" -> info(staffInfo(me!!))
            "/store/getSeatListAllForStaff" -> list(seats.map { s ->
                val name = s.jStr("name")
                s.deepCopy().apply {
                    addProperty("count_order_pay_later", orders.count {
                        it.day == today() && it.numberSeat == name && it.isPayLater == 1 && it.paidTime.isEmpty() && !it.cancelled
                    })
                }
            })

            "/menu/getListForStaff" -> ok(JsonObject().apply {
                addProperty("ver", "${today()}-$menuRev")
                add("list", JsonArray().apply {
                    categories.forEach { c ->
                        val cid = c.jInt("menu_category_id")
                        add(c.deepCopy().apply {
                            add("list", JsonArray().apply {
                                menus.values.filter { it.jInt("menu_category_id") == cid }.sortedBy { it.jInt("sort") ?: 0 }
                                    .forEach { add(menuJson(it)) }
                            })
                        })
                    }
                })
            })
            "/menu/getDailyListForStaff" -> list(menus.keys.mapNotNull { id ->
                val special = specialOf(id); val stock = stockOf(id)
                if (special == null && stock == null) null
                else JsonObject().apply { addProperty("menu_id", id); addProperty("special_price", special); addProperty("stock", stock) }
            })
            "/menu/postModifyForDailyForStaff" -> {
                val id = p.jInt("menu_id") ?: -1
                val m = menus[id] ?: throw Bad("菜品不存在")
                // Gson drops null map entries, so an absent key means null.
                m.add("default_stock", num(p.jInt("default_stock")))
                m.add("warn_stock", num(p.jInt("warn_stock")))
                today()
                daily[id] = Daily(p.jDbl("special_price"), p.jInt("stock") ?: p.jInt("default_stock"))
                menuRev++
                ok()
            }
            "/menu/postModifyForStatusForStaff" -> {
                val m = menus[p.jInt("menu_id") ?: -1] ?: throw Bad("菜品不存在")
                val st = p.jInt("status")
                if (st != 0 && st != 1) throw Bad("狀態無效")
                m.addProperty("status", st); menuRev++
                ok()
            }

            "/order/postCreateForStaff" -> {
                val o = createOrder(p, who, offline = false)
                info(JsonObject().apply {
                    addProperty("out_trade_no", o.otn); addProperty("sequence", o.sequence); addProperty("total_amount", o.total)
                })
            }
            "/order/postSyncOfflineForStaff" -> {
                val uuid = p.jStr("client_uuid")
                val o = uuid?.let { u -> orders.find { it.clientUuid == u } } ?: createOrder(p, who, offline = true)
                info(JsonObject().apply { addProperty("out_trade_no", o.otn); addProperty("sequence", o.sequence) })
            }
            "/order/getListForPageForStaff" -> {
                val type = p.jInt("type")?.takeIf { it == 1 || it == 2 }
                val statuses = p.jStr("status")?.split(",")?.mapNotNull { it.trim().toDoubleOrNull()?.toInt() }?.takeIf { it.isNotEmpty() }
                val start = p.jStr("start_time").orEmpty(); val end = p.jStr("end_time").orEmpty()
                val hits = orders.filter { o ->
                    (type == null || o.type == type) && (statuses == null || o.status in statuses) &&
                        (start.isEmpty() || o.createTime >= start) && (end.isEmpty() || o.createTime <= end)
                }.asReversed().sortedByDescending { it.createTime }
                val rows = (p.jInt("rows") ?: 20).coerceAtLeast(1); val page = (p.jInt("page") ?: 1).coerceAtLeast(1)
                ok(JsonObject().apply {
                    add("list", JsonArray().apply { hits.drop((page - 1) * rows).take(rows).forEach { add(it.json()) } })
                    addProperty("count", hits.size)
                })
            }
            "/order/getInfoByOutTradeNoForStaff" -> info(find(p).json())
            "/order/getLogListForStaff" -> list(find(p).logs.map { it.deepCopy() })
            "/order/postModifyForPaidForStaff" -> {
                val o = find(p)
                if (o.cancelled) throw Bad("訂單已取消，不能收款")
                if (o.paidTime.isNotEmpty()) throw Bad("訂單已收款")
                o.paidTime = nowTs(); o.paymentMethod = p.jStr("payment_method") ?: ""
                o.paidAmount = money(p.jDbl("paid_amount")?.takeIf { it > 0 } ?: o.total)
                o.refresh(); o.log("收款 ${o.paymentMethod} $" + o.paidAmount, who)
                ok()
            }
            "/order/postPrintForStaff" -> {
                val o = find(p)
                jobs.add(o.otn); o.log("列印收據", who)
                ok()
            }
            "/order/postModifyForItemRefundForStaff" -> {
                val (o, it) = findItem(p)
                val qty = p.jInt("quantity") ?: 0
                val reason = p.jStr("refund_reason")?.trim().orEmpty()
                if (o.cancelled) throw Bad("訂單已取消")
                if (qty < 1 || qty > it.quantity - it.refundQuantity) throw Bad("退菜數量無效")
                if (reason.isEmpty()) throw Bad("請填寫退菜原因")
                it.refundQuantity += qty
                val amount = money(it.price * qty)
                o.refresh(); o.log("退菜 ${it.name} ×$qty（$reason）退款 $" + amount, who)
                info(JsonObject().apply { addProperty("refund_amount", amount) })
            }
            "/order/postModifyForCancelForStaff" -> {
                val o = find(p)
                val reason = p.jStr("cancel_reason")?.trim().orEmpty()
                if (reason.isEmpty()) throw Bad("請填寫取消原因")
                if (o.cancelled) throw Bad("訂單已取消")
                o.status = 42; o.cancelReason = reason; o.log("廢單：$reason", who)
                ok()
            }
            "/order/postModifyForItemMakeForStaff" -> {
                val (o, it) = findItem(p)
                if (o.cancelled) throw Bad("訂單已取消")
                it.statusMake = 12; o.refresh(); o.log("出餐 ${it.name}", who)
                ok()
            }
            "/order/postModifyForMakeForStaff" -> {
                val o = find(p)
                if (o.cancelled) throw Bad("訂單已取消")
                o.items.forEach { it.statusMake = 12 }; o.statusMake = 12
                o.refresh(); o.log("全單出餐", who)
                ok()
            }
            "/order/postModifyForPickupForStaff" -> {
                val o = find(p)
                if (o.type != 2 || o.status != 22) throw Bad("訂單不是待取餐狀態")
                o.status = 23; o.log("完成取餐", who)
                ok()
            }
            "/order/postModifyForSeatClearedForStaff" -> {
                val o = find(p)
                if (o.numberSeat.isEmpty()) throw Bad("此訂單沒有桌位")
                o.seatCleared = 1; o.log("清桌 ${o.numberSeat}", who)
                ok()
            }
            "/order/getInfoForStatisticForStaff" -> {
                val t = orders.filter { it.day == today() }
                info(JsonObject().apply {
                    addProperty("sum_total_amount_type_1", money(t.filter { it.valid && it.type == 1 }.sumOf { it.total }))
                    addProperty("sum_total_amount_type_2", money(t.filter { it.valid && it.type == 2 }.sumOf { it.total }))
                    addProperty("count_order_pending", t.count { it.status == 0 })
                })
            }
            "/order/getTodayLiveForStaff" -> info(figures().todayLive())
            "/order/getInfoForStatisticChartForStaff" -> {
                val range = p.jInt("range") ?: 1
                if (range !in 1..3) throw Bad("range 無效")
                val date = p.jStr("date")?.takeIf { it.isNotBlank() }
                    ?.let { runCatching { LocalDate.parse(it) }.getOrElse { throw Bad("date 格式錯誤") } } ?: LocalDate.now()
                info(figures().chart(range, date, p.jInt("channel") ?: 0))
            }
            "/order/getAiInsightForStaff" -> {
                val (data, err) = figures().insight(lowStock().map { it.jStr("name")!! })
                if (data != null) ok(data) else reply(404, err!!, JsonObject().apply { addProperty("error", err) })
            }
            "/material/getLowStockForStaff" -> list(lowStock())
            "/payment/payForWeb" -> {
                val o = find(p)
                if (o.status != 0) throw Bad("訂單不是待付款狀態")
                o.log("發起線上支付", who)
                ok(JsonObject().apply { addProperty("url", "$url/pay/${o.otn}") })
            }
            else -> reply(404, "接口不存在：$path")
        }
    }

    // ---------------------------------------------------------------- helpers

    private fun login(s: JsonObject, ex: HttpExchange): JsonObject {
        val t = UUID.randomUUID().toString().replace("-", "")
        tokens[t] = s
        ex.responseHeaders.add("Set-Cookie", "token=$t; Path=/")
        return info(staffInfo(s))
    }

    private fun staffInfo(s: JsonObject) = JsonObject().apply {
        addProperty("staff_id", s.jInt("staff_id")); addProperty("name", s.jStr("name")); addProperty("username", s.jStr("username"))
    }

    private fun num(n: Number?): JsonElement = if (n == null) JsonNull.INSTANCE else gson.toJsonTree(n)

    private fun today(): String {
        val d = LocalDate.now().toString()
        if (d != dailyDate) { dailyDate = d; daily.clear(); menuRev++ }
        return d
    }

    private fun specialOf(id: Int): Double? { today(); return daily[id]?.special }

    /** Today's stock left: the daily row if there is one, else default_stock; null = unlimited. */
    private fun stockOf(id: Int): Int? {
        today()
        val row = daily[id]
        return if (row != null) row.stock else menus[id]?.jInt("default_stock")
    }

    private fun menuJson(m: JsonObject): JsonObject {
        val id = m.jInt("menu_id")!!
        val stock = stockOf(id)
        return m.deepCopy().apply {
            addProperty("special_price", specialOf(id)); addProperty("stock", stock)
            addProperty("is_supply", if (stock == 0) 0 else 1)
        }
    }

    private fun lowStock(): List<JsonObject> = materials.filter { (it.jDbl("quantity") ?: 0.0) <= (it.jDbl("min_stock") ?: 0.0) }
        .map { m -> JsonObject().apply {
            addProperty("name", m.jStr("name")); addProperty("unit", m.jStr("unit"))
            addProperty("quantity", m.jDbl("quantity")); addProperty("min_stock", m.jDbl("min_stock"))
        } }

    private fun find(p: JsonObject): StubOrder {
        val otn = p.jStr("out_trade_no") ?: throw Bad("缺少 out_trade_no")
        return orders.find { it.otn == otn } ?: throw Bad("訂單不存在")
    }

    private fun findItem(p: JsonObject): Pair<StubOrder, StubItem> {
        val id = p.jDbl("order_item_id")?.toLong() ?: throw Bad("缺少 order_item_id")
        for (o in orders) o.items.find { it.id == id }?.let { return o to it }
        throw Bad("訂單項目不存在")
    }

    private fun figures() = SalesFigures(orders, categories.associate { it.jInt("menu_category_id")!! to (it.jStr("name") ?: "") })

    /** Prices, checks and keeps an order. offline = postSyncOfflineForStaff: already happened and paid, so shelf/stock are not refused. */
    private fun createOrder(p: JsonObject, who: String, offline: Boolean): StubOrder {
        val type = p.jInt("type") ?: 1
        if (type != 1 && type != 2) throw Bad("用餐方式無效")
        val seat = if (type == 1) p.jStr("number_seat")?.trim().orEmpty() else ""
        if (type == 1 && seat.isEmpty()) throw Bad("堂食請選擇桌號")
        val payLater = if (offline) 0 else p.jInt("is_pay_later") ?: 0
        if (payLater == 1 && type != 1) throw Bad("只有堂食可以後付")
        val lines = p.jArr("items").objs()
        if (lines.isEmpty()) throw Bad("購物車為空")
        val people = (p.jInt("number_people") ?: 1).coerceAtLeast(1)

        class Line(val menu: JsonObject, val qty: Int, val unit: Double, val spec: String)
        val priced = lines.map { l ->
            val m = menus[l.jInt("menu_id") ?: -1] ?: throw Bad("菜品不存在")
            val name = m.jStr("name")!!
            val qty = l.jInt("quantity") ?: 1
            if (qty < 1) throw Bad("「$name」數量無效")
            if (!offline && m.jInt("status") != 1) throw Bad("「$name」已下架")
            val names = ArrayList<String>()
            var unit = specialOf(m.jInt("menu_id")!!) ?: (if (type == 1) m.jDbl("price") else m.jDbl("price_take")) ?: 0.0
            unit += pickAttrs(name, m.jArr("attrs"), l.jArr("attrs"), names)
            unit += pickCombos(name, m.jArr("combos"), l.jArr("combos"), names)
            Line(m, qty, money(unit), names.joinToString(" / "))
        }
        // stock: summed per menu item over the cart
        priced.groupBy { it.menu.jInt("menu_id")!! }.forEach { (id, ls) ->
            val stock = stockOf(id) ?: return@forEach
            val want = ls.sumOf { it.qty }
            val name = ls[0].menu.jStr("name")
            if (!offline && stock <= 0) throw Bad("「$name」今日已估清")
            if (!offline && want > stock) throw Bad("「$name」庫存不足（剩 $stock 份）")
        }

        val subtotal = money(priced.sumOf { it.unit * it.qty })
        val cover = if (type == 1) money((store.jDbl("cover_charge") ?: 0.0) * people) else 0.0
        val service = if (type == 1) money(subtotal * (store.jDbl("service_charge_rate") ?: 0.0) / 100) else 0.0
        val discount = money((p.jDbl("discount_amount") ?: 0.0).coerceAtLeast(0.0))
        val total = money((subtotal + cover + service - discount).coerceAtLeast(0.0))

        val created = if (offline) p.jDbl("placed_at")?.toLong()?.let {
            LocalDateTime.ofInstant(Instant.ofEpochSecond(it), ZoneId.systemDefault()).format(TS)
        } ?: nowTs() else nowTs()
        val day = created.substring(0, 10)
        val seq = "A%03d".format(orders.count { it.day == day } + 1)
        val otn = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "%05d".format(++otnSeq)
        val items = priced.map { l ->
            StubItem(++itemSeq, l.menu.jInt("menu_id")!!, l.menu.jInt("menu_category_id") ?: 0, l.menu.jStr("name")!!, l.spec, l.qty, l.unit)
        }
        val o = StubOrder(otn, seq, type, "staff", created, who, seat, people, items, subtotal, cover, service, discount,
            p.jStr("discount_reason").orEmpty(), total, payLater, if (offline) p.jStr("client_uuid") else null)

        // consume today's stock and the recipe materials
        priced.forEach { l ->
            val id = l.menu.jInt("menu_id")!!
            stockOf(id)?.let { s -> daily.getOrPut(id) { Daily(specialOf(id), s) }.stock = (s - l.qty).coerceAtLeast(0); menuRev++ }
            recipes[id]?.forEach { (mid, per) ->
                materials.find { it.jInt("material_id") == mid }?.let { mat ->
                    mat.addProperty("quantity", money(((mat.jDbl("quantity") ?: 0.0) - per * l.qty).coerceAtLeast(0.0)))
                }
            }
        }
        if (offline) {
            o.paidTime = created; o.paymentMethod = p.jStr("payment_method").orEmpty()
            o.paidAmount = money(p.jDbl("paid_amount")?.takeIf { it > 0 } ?: total)
        }
        o.refresh()
        orders.add(o)
        o.log((if (offline) "離線訂單補傳" else "建立訂單") + " #$seq 合計 $" + total, who)
        return o
    }

    /** Adds up the picked options of one level (and their sub-levels); checks they exist, multi and required. */
    private fun pickAttrs(menu: String, groups: JsonArray, picks: JsonArray, names: MutableList<String>): Double {
        var price = 0.0
        val counts = HashMap<Int, Int>()
        val gs = groups.objs()
        for (pick in picks.objs()) {
            val id = pick.jInt("id")
            val g = gs.find { g -> g.jArr("list").objs().any { it.jInt("id") == id } } ?: throw Bad("「$menu」選項不存在")
            val opt = g.jArr("list").objs().first { it.jInt("id") == id }
            val gid = g.jInt("attr_id")!!
            counts[gid] = (counts[gid] ?: 0) + 1
            if (g.jInt("multi") != 1 && counts[gid]!! > 1) throw Bad("「$menu」「${g.jStr("name")}」只能選一項")
            val sub = ArrayList<String>()
            price += (opt.jDbl("price") ?: 0.0) + pickAttrs(menu, opt.jArr("attrs"), pick.jArr("attrs"), sub)
            names.add(opt.jStr("name") + if (sub.isEmpty()) "" else "(" + sub.joinToString("/") + ")")
        }
        gs.filter { it.jInt("required") == 1 && (counts[it.jInt("attr_id")] ?: 0) == 0 }
            .firstOrNull()?.let { throw Bad("「$menu」請選擇「${it.jStr("name")}」") }
        return price
    }

    private fun pickCombos(menu: String, groups: JsonArray, picks: JsonArray, names: MutableList<String>): Double {
        var price = 0.0
        val counts = HashMap<Int, Int>()
        val gs = groups.objs()
        for (pick in picks.objs()) {
            val id = pick.jInt("id")
            val g = gs.find { g -> g.jArr("list").objs().any { it.jInt("id") == id } } ?: throw Bad("「$menu」套餐選項不存在")
            val opt = g.jArr("list").objs().first { it.jInt("id") == id }
            val qty = pick.jInt("qty") ?: 1
            if (qty < 1) throw Bad("「$menu」套餐數量無效")
            val gid = g.jInt("combo_id")!!
            counts[gid] = (counts[gid] ?: 0) + qty
            val max = g.jInt("max") ?: 0
            if (max > 0 && counts[gid]!! > max) throw Bad("「$menu」「${g.jStr("name")}」最多選 $max 項")
            price += (opt.jDbl("price") ?: 0.0) * qty
            names.add("+" + opt.jStr("name") + if (qty > 1) "×$qty" else "")
        }
        gs.filter { it.jInt("required") == 1 && (counts[it.jInt("combo_id")] ?: 0) == 0 }
            .firstOrNull()?.let { throw Bad("「$menu」請選擇「${it.jStr("name")}」") }
        return price
    }
}

/** Runs the stand-in on its own: port args[0] (default 8080), working directory = project root. */
fun main(args: Array<String>) {
    val b = MerchantBackend().start(args.getOrNull(0)?.toInt() ?: 8080)
    println("merchant backend stand-in on ${b.url}")
    Thread.currentThread().join()
}
