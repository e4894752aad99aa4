package net.dalrivik.posnative

// 更新資訊（來自商家伺服器 /download/version-posnative.json）
data class UpdateInfo(
    val version: String,
    val versionCode: Int,
    val notes: String,
    val url: String,
    val forceUpdate: Boolean = false
)
