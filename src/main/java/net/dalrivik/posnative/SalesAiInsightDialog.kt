/*
 * Fetches an AI business insight for staff from the order API and shows it in a modal with
 * loading, error and content states. The refreshCount counter drives the fetch: the first
 * composition loads once, and each retry increments it to run the request again. The busy, error,
 * body and meta states are written by the fetch and read by the layout, which checks them in that
 * order.
 */
package net.dalrivik.posnative

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AiInsightDialog(onDismiss: () -> Unit) {
    var busy by remember { mutableStateOf(false) }
    var refreshCount by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var body by remember { mutableStateOf<String?>(null) }
    var meta by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on refreshCount, so a change cancels any running load and starts a new one.
    LaunchedEffect(refreshCount) {
        // Clears earlier results first so that a retry never shows the old text or error beneath
        // the spinner.
        busy = true; body = null; error = null; meta = ""
        when (val r = Api.api("/order/getAiInsightForStaff")) {
            is ApiResult.NetError -> error = "網絡異常，請重試"
            is ApiResult.Ok -> {
                // A 200 response without an insight field does not reach the 404 or 500 branches.
                // It falls through to the generic unavailable message.
                if (r.code == 200 && r.data?.get("insight") != null) {
                    // Example: "  • Sales up\n\n- Stock low " becomes "Sales up\nStock low". Only
                    // one leading bullet character and the spaces after it are stripped from each
                    // line. If every line is blank, body becomes an empty string and the content
                    // panel still shows.
                    val text = r.data.get("insight").asString
                    // 按行 trim 並去除行首項目符號，丟棄空行
                    val cleaned = text.split("\n")
                        .map { s -> s.trim().replace(Regex("^[•·\\-*]\\s*"), "") }
                        .filter { it.isNotEmpty() }
                        .joinToString("\n")
                    body = cleaned
                    val gen = r.data.str("generated_at")
                    // The cache note is appended only when from_cache equals 1.
                    val fromCache = r.data.int("from_cache") == 1
                    meta = "生成於 $gen" + if (fromCache) "（30 分鐘內快取）" else ""
                } else if (r.code == 404) {
                    error = "目前經營數據不足，暫無法生成洞察。"
                } else if (r.code == 500) {
                    error = "尚未配置 AI 網關密鑰，請於平台配置後再試。"
                } else {
                    error = "AI 服務暫時不可用，請稍後重試。"
                }
            }
            else -> error = "AI 服務暫時不可用，請稍後重試。"
        }
        // Runs after every branch of the when, so the spinner ends whether the load succeeded or
        // failed.
        busy = false
    }
    ModalShell(onDismiss, Modifier.fillMaxWidth(0.62f), C.slate950, "AI 經營洞察", "TEAMOTTO 智能解讀") {
        // Loading takes priority over error, and error over content. When none of them applies,
        // the modal body stays empty.
        if (busy) {
            Column(Modifier.padding(vertical = 24.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = C.purple500, strokeWidth = 3.dp, modifier = Modifier.size(38.dp))
                Spacer(Modifier.height(14.dp))
                Text("AI 正在解讀本月經營數據…", color = Color.White, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(14.dp))
                repeat(3) { SkeletonPurpleCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
            }
        } else if (error != null) {
            // 失敗時僅顯示錯誤文字與重試按鈕
            Column(Modifier.padding(vertical = 18.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The !! is needed because a delegated var cannot be smart-cast, even inside the
                // error != null branch.
                Text(error!!, color = Color(0xFFFCA5A5), fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                // Incrementing the key restarts the LaunchedEffect above.
                GhostBtn("🔄 重試", { refreshCount++ }, Modifier.width(160.dp))
            }
        } else if (body != null) {
            // The height is fixed, so a long insight scrolls inside the panel. The padding comes
            // after verticalScroll, so it applies to the scrolled content.
            Column(
                Modifier.fillMaxWidth().height(360.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.linearGradient(listOf(Color(0x661E1B4B), C.slate900.copy(alpha = 0.4f))), RoundedCornerShape(22.dp))
                    .border(1.dp, C.purple500.copy(alpha = 0.2f), RoundedCornerShape(22.dp))
                    .verticalScroll(rememberScrollState()).padding(18.dp),
            ) {
                Text("✨  AI 經營洞察", color = Color(0xFFC4B5FD), fontWeight = FontWeight.Black, fontSize = 14.sp)
                // meta is only set together with body on success, so this line shows the
                // generation time and any cache note.
                if (meta.isNotEmpty()) Text(meta, color = Color(0xFF64748B), fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                Text(body!!, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
            }
        }
    }
}

// 重試鍵：AppButton 的 Outline 款
@Composable
private fun GhostBtn(label: String, onClick: () -> Unit, modifier: Modifier) = AppButton(label, onClick, modifier, ButtonVariant.Outline)

// 生成中的紫色佔位卡
@Composable
private fun SkeletonPurpleCard(modifier: Modifier) =
    Box(modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(14.dp)).background(C.purple500.copy(alpha = 0.15f)))
