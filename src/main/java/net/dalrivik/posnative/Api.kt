/*
 * Sends JSON POST requests to the server's /api paths through one shared OkHttp client and turns
 * each reply into an ApiResult. api and apiRaw move the blocking call onto the IO dispatcher, and
 * apiBlocking maps failures to NetError, code 101 to AuthExpired and everything else to Ok.
 * apiData narrows this to the data of a 200 reply, and withWriteLock runs blocks one at a time.
 */
package net.dalrivik.posnative

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api{path}、JSON body、解 {code,msg,data}。Cookie 由 OkHttp jar 自帶。 */
object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val gson = Gson()

    /** 101 = session 過期時回呼。 */
    @Volatile var onAuthExpired: (() -> Unit)? = null

    /**
     * Built once on first use and shared by every call, so one cookie jar carries the session
     * across requests.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(PersistCookieJar())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Gson serializes params, so the default empty map sends "{}".
     */
    suspend fun api(path: String, params: Map<String, Any?> = emptyMap()): ApiResult =
        withContext(Dispatchers.IO) { apiBlocking(path, gson.toJson(params)) }

    /** 直接送一段已組好的 JSON。 */
    suspend fun apiRaw(path: String, rawJson: String): ApiResult =
        withContext(Dispatchers.IO) { apiBlocking(path, rawJson) }

    private fun apiBlocking(path: String, jsonBody: String): ApiResult {
        val req = Request.Builder()
            .url(Server.base + "/api" + path)
            .post(jsonBody.toRequestBody(JSON))
            .build()
        // Only a failure of execute itself ends here; an HTTP error status with a JSON body still
        // goes on to parsing.
        val response = try {
            client.newCall(req).execute()
        } catch (e: Exception) {
            Log.e("POSNATIVE", "api $path net fail: ${e::class.java.simpleName}: ${e.message}", e)
            return ApiResult.NetError("網絡異常，請檢查連接")
        }
        response.use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty, non-JSON or non-object body, such as a top-level array, becomes a NetError
            // naming the path.
            val j = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { null }
                ?: return ApiResult.NetError("接口返回異常：$path")
            // A missing code becomes -1, which apiData treats as a failure.
            val code = j.get("code")?.asInt ?: -1
            // The callback fires on the IO thread, before msg and data are read.
            if (code == 101) { onAuthExpired?.invoke(); return ApiResult.AuthExpired }
            // An object, array or JSON null msg becomes an empty string.
            val msg = j.get("msg")?.let { if (it.isJsonPrimitive) it.asString else "" } ?: ""
            val data = j.getAsJsonObject("data")
            return ApiResult.Ok(code, msg, data)
        }
    }

    /** 取 data（code==200）；否則回 null 並（選擇性）回報錯誤訊息。 */
    suspend fun apiData(
        path: String,
        params: Map<String, Any?> = emptyMap(),
        onErr: ((String) -> Unit)? = null
    ): JsonObject? {
        // Only code 200 yields data, which can still be null. For example, code 500 with an empty
        // msg reports "操作失敗：/x" for path /x.
        return when (val r = api(path, params)) {
            is ApiResult.Ok -> if (r.code == 200) r.data else {
                onErr?.invoke(r.msg.ifEmpty { "操作失敗：$path" }); null
            }
            is ApiResult.NetError -> { onErr?.invoke(r.message); null }
            // No onErr here, because apiBlocking has already invoked onAuthExpired.
            ApiResult.AuthExpired -> null
        }
    }

    // 寫入操作彼此序列化，逐筆執行。
    private val writeMutex = Mutex()
    /**
     * block is not a suspend function and runs while the mutex is held, so only one block runs at
     * a time.
     */
    suspend fun <T> withWriteLock(block: () -> T): T = writeMutex.withLock { block() }

    suspend fun logout() {
        // Any exception is swallowed, so the cookies are cleared whether or not the server call
        // succeeds.
        try { api("/login/postLogout") } catch (_: Exception) { }
        PersistCookieJar.clear()
    }
}
