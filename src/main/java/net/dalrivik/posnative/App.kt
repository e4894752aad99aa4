/*
 * Holds shared display and JSON helpers: money formatting, payment-method names, collapsing order
 * codes into an OrderState, and lenient field readers for JSON whose numbers may arrive as
 * strings, plus the App composable entry.
 */
package net.dalrivik.posnative

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale

/** 金額：千分位、固定 2 位小數。 */
fun money(n: Any?): String {
    // Input that does not parse as a number shows as 0.00. For example, "1234.5" gives "1,234.50",
    // and Locale.US fixes the comma and dot.
    val d = n?.toString()?.toDoubleOrNull() ?: 0.0
    return "%,.2f".format(Locale.US, d)
}

/** 金額：千分位、整數。 */
fun money0(n: Any?): String {
    val d = n?.toString()?.toDoubleOrNull() ?: 0.0
    // Rounds half up, so 1234.5 gives "1,235".
    return "%,.0f".format(Locale.US, d)
}

/** 付款方式代碼對應名稱。 */
fun payMethodName(m: Any?): String = when (m?.toString()) {
    "1" -> "微信支付"; "2" -> "QFPay"
    "92" -> "八達通"; "95" -> "微信支付"; "96" -> "支付寶"
    "93" -> "轉數快 FPS"; "94" -> "信用卡"; "91" -> "現金"
    else -> ""
}

/** 狀態收斂。 */
fun orderState(status: Int, statusMake: Int, isPayLater: Int, paidTime: String?, cancelReason: String?): OrderState {
    // Statuses 41 and 42 are checked first, so they win even for pay-later orders.
    if (status == 41) return OrderState("cancelled", "超時取消")
    if (status == 42) return OrderState("cancelled", "已廢單")
    // Pay-later orders ignore status and are decided by paidTime (null or empty means unpaid)
    // together with statusMake 12.
    if (isPayLater == 1) {
        val un = paidTime.isNullOrEmpty()
        return when {
            un && statusMake == 12 -> OrderState("done", "食完待付款")      // 待收款：廚房已出餐
            un -> OrderState("making", "後付・製作中")                          // 待收款：仍在製作/待出餐
            statusMake == 12 -> OrderState("done", "已完成")
            else -> OrderState("making", "廚房製作中")
        }
    }
    // For example, status 22 gives wait_pickup, and any unlisted status falls back to pending
    // labelled with its number.
    return when (status) {
        0 -> OrderState("pending", "待付款")
        1 -> OrderState("making", "已收款處理中")
        11 -> OrderState("making", "廚房製作中")
        12 -> OrderState("done", "堂食完成")
        21 -> OrderState("making", "外賣製作中")
        22 -> OrderState("wait_pickup", "待取餐")
        23, 24, 25 -> OrderState("done", "自取完成")
        else -> OrderState("pending", "狀態 $status")
    }
}

/** 寬鬆取整數欄位（數字可能以字串表示）。 */
fun JsonObject?.int(key: String, def: Int = 0): Int {
    val e = this?.get(key) ?: return def
    if (!e.isJsonPrimitive) return def
    // Parsing through a double lets "12.9" become 12 (truncated), while a blank or non-numeric
    // string gives def.
    return try { e.asString.trim().toDoubleOrNull()?.toInt() ?: def } catch (_: Exception) { def }
}

/** 取字串欄位（非 JSON primitive 回預設）。 */
fun JsonObject?.str(key: String, def: String = ""): String {
    val e = this?.get(key) ?: return def
    // JSON null is not a primitive, so it also gives def.
    return if (e.isJsonPrimitive) e.asString ?: def else def
}

/**
 * Works like int but keeps the fraction; unparsable text gives def.
 */
fun JsonObject?.num(key: String, def: Double = 0.0): Double {
    val e = this?.get(key) ?: return def
    if (!e.isJsonPrimitive) return def
    return try { e.asString.trim().toDoubleOrNull() ?: def } catch (_: Exception) { def }
}

/** 取陣列欄位（缺少或非陣列回空陣列）。 */
fun JsonObject?.JsonArr(key: String): JsonArray = this?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

// 同一組 JSON 取值，以一般函式形式呼叫：str(o, "k")、int(o, "k")、num(o, "k")、JsonArr(o, "k")
@JvmName("strOf") fun str(o: JsonObject?, key: String, def: String = ""): String = o.str(key, def)
/**
 * JvmName keeps each wrapper from clashing with its extension, since both compile to static
 * methods with the same parameters.
 */
@JvmName("intOf") fun int(o: JsonObject?, key: String, def: Int = 0): Int = o.int(key, def)
@JvmName("numOf") fun num(o: JsonObject?, key: String, def: Double = 0.0): Double = o.num(key, def)
@JvmName("jsonArrOf") fun JsonArr(o: JsonObject?, key: String): JsonArray = o.JsonArr(key)

/** 啟動入口：主題包住 Root。 */
@Composable
fun App() { MaterialTheme { Root() } }
