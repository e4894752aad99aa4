/*
 * Uploads queued offline orders in the background. start runs one loop on an IO scope that flushes
 * once right away, then every five seconds, but only while online, a token exists and the queue is
 * non-empty. flush sends each entry under the attempt limit and drops payloads that are not JSON
 * objects. It removes an entry when the server returns code 200 and records a failure otherwise. A
 * network error or expired auth ends the pass, and the syncing flag keeps passes from overlapping.
 */
package net.dalrivik.posnative

import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 離線訂單自動上傳。
 * - 背景每 5 秒嘗試 flush
 * - flush 走後端 /order/postSyncOfflineForStaff
 * - 成功→從 queue 移除
 */
object OfflineSync {
    private const val MAX_ATTEMPTS = 8
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncing = AtomicBoolean(false)

    fun start() {
        scope.launch {
            OfflineQueue.refreshCount()
            // 開機先嘗試一次
            try {
                if (Net.online.value && PersistCookieJar.hasToken() && OfflineQueue.count() > 0) flush()
            } catch (ex: Exception) {
            }
            while (true) {
                delay(5_000)
                try {
                    if (Net.online.value && PersistCookieJar.hasToken() && OfflineQueue.count() > 0) flush()
                } catch (ex: Exception) {
                }
            }
        }
    }

    suspend fun flushNow(): Int = flush()

    private suspend fun flush(): Int {
        // If a pass is already running, a second caller such as flushNow gets 0 at once instead of
        // waiting.
        if (!syncing.compareAndSet(false, true)) return 0
        var success = 0
        try {
            // Entries with 8 or more recorded failures are skipped but stay in the queue.
            val entries = OfflineQueue.list().filter { it.attempts < MAX_ATTEMPTS }
            for (e in entries) {
                if (!Net.online.value) break
                // 防禦：payload 解析失敗直接移除，避免卡死佇列
                try {
                    JsonParser.parseString(e.payload).asJsonObject
                } catch (ex: Exception) {
                    OfflineQueue.remove(e.uuid)
                    continue
                }
                when (val r = Api.apiRaw("/order/postSyncOfflineForStaff", e.payload)) {
                    is ApiResult.Ok -> {
                        if (r.code == 200) {
                            OfflineQueue.remove(e.uuid)
                            success++
                        } else OfflineQueue.recordFailure(e.uuid, r.msg.ifEmpty { "服務端拒絕" })
                    }
                    is ApiResult.NetError -> { OfflineQueue.recordFailure(e.uuid, "網絡異常"); break }
                    // Expired auth stops the pass without recording a failure, so the entry's
                    // attempt count does not grow.
                    ApiResult.AuthExpired -> break
                }
            }
        } finally {
            // This reset is in finally so an exception mid-pass cannot leave later flushes
            // blocked.
            syncing.set(false)
            OfflineQueue.refreshCount()
            if (success > 0) ToastBus.show("已自動上傳 $success 筆離線訂單 ✅", "ok")
        }
        return success
    }
}
