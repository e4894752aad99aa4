/*
 * Caches store data on the device: each store's menu JSON goes to a file under filesDir/cache,
 * while menu versions and settings go to SharedPreferences. bind must run first, because before it
 * getters return null or defaults and writes do nothing.
 */
package net.dalrivik.posnative

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** 資料快取：menu JSON 存成檔案，menu 版本與其他設定存 SharedPreferences */
object PosCache {
        private var prefs: SharedPreferences? = null
        private var dir: File? = null
        fun bind(ctx: Context) {
            // Repeat binds keep the first storage and skip mkdirs.
            if (prefs == null) {
                prefs = ctx.getSharedPreferences("poscache", Context.MODE_PRIVATE)
                dir = File(ctx.filesDir, "cache").apply { mkdirs() }
            }
        }
        var storeJson: String?
            get() = prefs?.getString("store_json", null)
            set(v) { prefs?.edit()?.putString("store_json", v)?.apply() }
        var staffName: String
            get() = prefs?.getString("staff_name", "") ?: ""
            set(v) { prefs?.edit()?.putString("staff_name", v)?.apply() }
        /**
         * Unset or unbound, this reads as 18.
         */
        var codeFontSp: Int
            get() = prefs?.getInt("code_font_sp", 18) ?: 18   // 字級（sp），預設 18
            set(v) { prefs?.edit()?.putInt("code_font_sp", v)?.apply() }
        fun menuVer(storeId: String): String? = prefs?.getString("menu_ver_$storeId", null)
        /**
         * A missing file or any read error yields null instead of throwing.
         */
        fun readMenuJson(storeId: String): String? = try { dir?.let { File(it, "menu_$storeId.json") }?.let { if (it.exists()) it.readText() else null } } catch (e: Exception) { null }
        fun writeMenu(storeId: String, json: String, ver: String) {
            // File write errors are ignored, and the version is saved regardless.
            try { dir?.let { File(it, "menu_$storeId.json").writeText(json) } } catch (e: Exception) {}
            prefs?.edit()?.putString("menu_ver_$storeId", ver)?.apply()
        }
    }
