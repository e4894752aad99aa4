/*
 * Holds the backend base URL in memory; load restores it from preferences, and save updates and
 * persists it.
 */
package net.dalrivik.posnative

import android.content.Context

/**
 * 目前 POS 連線的商家後端基底網址，存於 SharedPreferences "pos"。
 */
object Server {
    const val DEFAULT = "https://staging.pos-backend.example"

    var base: String = DEFAULT
        set(v) { field = v.trimEnd('/') }

    /** 共用同一個 OkHttp client（含 cookie）。 */
    val http get() = Api.client

    fun load(ctx: Context) {
        base = ctx.getSharedPreferences("pos", Context.MODE_PRIVATE).getString("base", DEFAULT) ?: DEFAULT
    }

    fun save(ctx: Context, v: String) {
        base = v
        ctx.getSharedPreferences("pos", Context.MODE_PRIVATE).edit().putString("base", base).apply()
    }
}
