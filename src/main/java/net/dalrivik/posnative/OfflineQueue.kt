package net.dalrivik.posnative

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Disk-backed queue of orders, stored in filesDir/offline/ as:
 *   <zero-padded ms timestamp>_<uuid>.json   Entry JSON
 *
 * File names sort oldest-first. [queueCount] mirrors the number of queued files.
 */
object OfflineQueue {

    data class Entry(
        val uuid: String,
        val placedAt: Long,            // ms epoch
        val payload: String,           // order params JSON incl. client_uuid and placed_at
        val summary: String,
        val total: Double,
        val table: String,
        val payLabel: String,
        val attempts: Int = 0,
        val lastError: String = "",
    )

    val queueCount = MutableStateFlow(0)

    private var dir: File? = null
    private val gson = Gson()

    /** Creates the queue directory on first call. */
    fun bind(ctx: Context) {
        // Later calls keep the first directory, whatever context they pass.
        if (dir == null) {
            val d = File(ctx.filesDir, "offline")
            d.mkdirs()
            dir = d
        }
    }

    /** Number of queued JSON files; 0 before bind() or on error. */
    fun count(): Int {
        return try { dir?.listFiles()?.count { it.isFile && it.extension == "json" } ?: 0 }
        catch (_: Exception) { 0 }
    }

    /** Queued entries sorted by file name (oldest first); unreadable files are skipped. */
    fun list(): List<Entry> = try {
        val files = (dir?.listFiles { f -> f.isFile && f.extension == "json" } ?: arrayOf()).sortedBy { it.name }
        files.mapNotNull {
            try { gson.fromJson(it.readText(), Entry::class.java) } catch (_: Exception) { null }
        }
    } catch (_: Exception) { emptyList() }

    /** Stores a new entry with a fresh client_uuid and placed_at (seconds) added to the params. */
    fun add(
        orderParams: Map<String, Any?>,
        summary: String,
        total: Double,
        table: String,
        payLabel: String,
    ): Entry {
        val uuid = UUID.randomUUID().toString()
        val nowMs = System.currentTimeMillis()
        val enriched = orderParams.toMutableMap().apply {
            put("client_uuid", uuid)
            // Seconds here, while Entry.placedAt keeps milliseconds; 12345 ms is stored as 12.
            put("placed_at", nowMs / 1000)
        }
        val payload = gson.toJson(enriched)
        val entry = Entry(
            uuid = uuid, placedAt = nowMs,
            payload = payload, summary = summary, total = total,
            table = table, payLabel = payLabel,
        )
        try {
            // Zero-padding the ms timestamp to 13 digits makes name order match time order, which
            // list() relies on; 5 ms becomes 0000000000005.
            File(dir, "%013d_%s.json".format(entry.placedAt, entry.uuid))
                .writeText(gson.toJson(entry))
        } catch (e: Exception) {
            Log.e("OFFLINEQ", "add fail", e)
        }
        // Runs even when the write failed, so queueCount follows what is on disk.
        refreshCount()
        return entry
    }

    fun remove(uuid: String) {
        try {
            // Matches any file name containing the uuid, so an empty uuid deletes every queued
            // file.
            dir?.listFiles { f -> f.name.contains(uuid) }?.forEach { it.delete() }
        } catch (_: Exception) {}
        refreshCount()
    }

    /** Bumps the attempt count and stores the (truncated) error for the matching entry. */
    fun recordFailure(uuid: String, err: String) {
        try {
            // Returning here also skips refreshCount().
            val f = dir?.listFiles { f -> f.name.contains(uuid) }?.firstOrNull() ?: return
            val e = gson.fromJson(f.readText(), Entry::class.java) ?: return
            // The error is cut to its first 120 characters; other fields are kept by copy().
            f.writeText(gson.toJson(e.copy(attempts = e.attempts + 1, lastError = err.take(120))))
        } catch (_: Exception) {}
        refreshCount()
    }

    fun refreshCount() {
        queueCount.value = count()
    }
}
