package net.dalrivik.posnative

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import okhttp3.Request

/** Loader gambar async: cek cache memori → cache disk → download. */
fun loadAsyncImage(eff: String, ctx: Context, bmp: MutableState<Bitmap?>) {
    // execute() blocks on the network, so this must run off the main thread. The order is memory
    // cache, then disk file, then download.
    var b = imgCache[eff]
    if (b == null) {
        val f = imgCacheFile(ctx, eff)
        val bytes = if (f.exists()) f.readBytes() else null
        val data = bytes ?: Api.client.newCall(Request.Builder().url(eff).build())
            .execute().use { if (it.isSuccessful) it.body?.bytes() else null }?.also { try { f.writeBytes(it) } catch (e: Exception) {} }
        b = data?.let { decodeSampled(it, 512) }
        // An error reply is not written to disk, and only a decoded bitmap is cached, so a failed
        // load is retried on the next call.
        if (b != null) imgCache[eff] = b
    }
    // On any failure bmp keeps its previous value.
    if (b != null) bmp.value = b
}
