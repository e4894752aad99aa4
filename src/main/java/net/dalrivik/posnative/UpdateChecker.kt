package net.dalrivik.posnative

import com.google.gson.JsonParser
import okhttp3.Request

// 版本檢查：讀商家伺服器 /download/version-posnative.json，與本機 versionCode（AppVer.CODE）比較。
object UpdateChecker {
    // byUser=true 時才顯示提示；自動檢查靜默略過
    suspend fun check(byUser: Boolean = false): UpdateInfo? {
        return try {
            // The _t timestamp makes each URL unique, so caches cannot return a stale version
            // file.
            val request = Request.Builder()
                .url(Server.base + "/download/version-posnative.json?_t=${System.currentTimeMillis()}")
                .build()
            Api.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) { if (byUser) ToastBus.show("暫無法取得版本資訊", "warn"); return null }
                // A missing body or non-object JSON throws and ends in the catch below.
                val json = JsonParser.parseString(resp.body?.string()).asJsonObject
                // A missing versionCode counts as 0, which never exceeds AppVer.CODE, so no update
                // is offered.
                val remoteCode = json.get("versionCode")?.asInt ?: 0
                // Force is true only when the minimum exceeds AppVer.CODE; AppVer.CODE itself is
                // not forced.
                val force = AppVer.CODE < (json.get("min_version_code")?.asInt ?: 0)
                val info = UpdateInfo(
                    version = json.get("version")?.asString ?: "",
                    versionCode = remoteCode,
                    notes = json.get("notes")?.asString ?: "",
                    url = json.get("url")?.asString ?: (Server.base + "/download/"),
                    forceUpdate = force
                )
                // 遠端 versionCode 較新才回傳更新資訊；較舊/相等視為已是最新
                if (remoteCode > AppVer.CODE) info
                else {
                    if (byUser) ToastBus.show("目前已是最新版本 v${AppVer.NAME}", "ok")
                    null
                }
            }
        } catch (e: Exception) {
            // Every failure returns null; the message appears only for manual checks.
            if (byUser) ToastBus.show("檢查更新失敗：${e.message}", "warn"); null
        }
    }
}
