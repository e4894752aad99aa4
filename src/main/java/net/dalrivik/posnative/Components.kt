/*
 * Shared Compose building blocks for the POS screens: a toast overlay, a cached image loader, and
 * dialogs, chips, buttons, a search field and loading or empty boxes with common styling.
 * ToastHost shows whatever ToastBus.flow holds and clears it after a delay, so callers only need
 * to set the flow value. Image URLs pass through resolveImgUrl, and AsyncImage then tries
 * imgCache, then a file under filesDir named by the URL's SHA-1, then an HTTP fetch through
 * Server.http, decoding each hit with decodeSampled. The other composables only map their
 * parameters onto Semantic, Rds, Sp, Dim and Typ values.
 */
package net.dalrivik.posnative

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Global Toast (unified style/duration). */
@Composable
fun ToastHost() {
  // The message is collected as state so that both the visibility flag and the auto-clear effect
  // below recompose when ToastBus.flow changes.
  val msgState = ToastBus.flow.collectAsState()
  val msg = msgState.value
  AnimatedVisibility(
    visible = msg != null,
    enter = fadeIn(),
    exit = fadeOut(),
  ) {
    // The state is read again inside the animated content to get a non-null message; when the
    // value is null this block draws nothing.
    val m = msgState.value ?: return@AnimatedVisibility
    // Only "ok" and "warn" get their own colours; any other type string, including an unknown one,
    // falls back to dangerDark.
    val bg = when (m.type) { "ok" -> Semantic.success; "warn" -> Semantic.warning; else -> Semantic.dangerDark }
    Box(Modifier.fillMaxWidth().heightIn(max = 200.dp), contentAlignment = Alignment.TopCenter) {
      Box(
        Modifier.padding(top = 70.dp).widthIn(max = 520.dp)
          .background(bg, Rds.card).padding(horizontal = Sp.x3, vertical = Sp.lg),
        contentAlignment = Alignment.TopStart
      ) { Text(m.text, color = Semantic.onDark, style = Typ.title) }
    }
  }
  // Keyed on the message, so posting a new one cancels the running delay and starts a fresh one:
  // "ok" stays 2200 ms and every other type 3400 ms before the flow is reset to null. A message
  // equal to the current one does not restart the timer.
  LaunchedEffect(msg) {
    if (msgState.value != null) { delay(if (msgState.value?.type == "ok") 2200L else 3400L); ToastBus.flow.value = null }
  }
}

// 图片缓存：异步解码，滚动时不卡 UI 线程
internal val imgCache = ConcurrentHashMap<String, Bitmap>()
/**
 * Only paths starting with "/" are prefixed. Trailing slashes are trimmed from the base, so a base
 * ending in "/" plus "/storage/a.jpg" still gives one slash between them.
 */
private fun absImgUrl(u: String): String = if (u.startsWith("/")) (Server.base.trimEnd('/') + u) else u
/**
 * The regex rewrites only the last path segment, so "/storage/p/a.jpg" becomes
 * "/storage/p/thumb/a.jpg". URLs without "/storage/", or that already contain "/thumb/", are
 * returned unchanged.
 */
private fun toThumb(u: String): String = if (u.contains("/storage/") && !u.contains("/thumb/")) u.replace(Regex("""/([^/]+)$"""), "/thumb/$1") else u
/** 商品图 URL → 可直接给 AsyncImage 用的绝对 url */
fun resolveImgUrl(u: String?, thumb: Boolean = true): String? =
  if (u.isNullOrBlank()) null else absImgUrl(if (thumb) toThumb(u) else u)
// 本地磁盘缓存文件：以 url 的 SHA-1 命名
internal fun imgCacheFile(ctx: Context, url: String): File {
  // mkdirs runs on every call and does nothing when the directory already exists, so callers never
  // have to create it first.
  val d = File(ctx.filesDir, "img_cache").apply { mkdirs() }
  // Hashing gives every URL a fixed-length 40-character hex name that is safe as a file name,
  // whatever characters the URL holds.
  val h = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
    .joinToString("") { "%02x".format(it) }
  return File(d, h)
}
/**
 * Decodes in two passes. The first pass reads only the bounds, and the second decodes with a
 * power-of-two sample size. Any exception yields null instead of propagating.
 */
internal fun decodeSampled(bytes: ByteArray, maxDim: Int): Bitmap? = try {
  val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
  var sample = 1
  // The sample doubles while the longest side divided by twice the sample is still at least
  // maxDim. For a 1000x600 image with maxDim 128: 500 and 250 pass, 125 fails, so the sample is 4
  // and the result is about 250x150. Unreadable bytes leave the bounds negative, so the loop does
  // not run and the second decode returns null.
  while (opts.outWidth.coerceAtLeast(opts.outHeight) / (sample * 2) >= maxDim) sample *= 2
  BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
} catch (_: Exception) { null }

/** 通用自适应图片：内存→磁盘→网络三级缓存 + 降采样 + 统一圆角；随 LazyList 动态加载 */
@Composable
fun AsyncImage(
  url: String?, modifier: Modifier = Modifier, thumb: Boolean = true,
  scale: ContentScale = ContentScale.Crop,
  // placeholder 仅在没有图片时才被 invoke
  placeholder: @Composable () -> Unit = { Box(modifier.background(C.slate200), contentAlignment = Alignment.Center) {} },
) {
  val ctx = LocalContext.current
  // The thumbnail flag is applied before the URL is made absolute, so the "/storage/" check also
  // matches relative paths.
  val eff = resolveImgUrl(url, thumb)
  // url 变化时 remember 重新读取内存缓存
  val bmpState = remember(eff) { mutableStateOf(eff?.let { imgCache[it] }) }
  // 未命中内存缓存时在后台加载
  LaunchedEffect(eff) {
    // Nothing is loaded when there is no URL or the memory cache already supplied a bitmap.
    if (eff == null || bmpState.value != null) return@LaunchedEffect
    try {
      // Disk reads, hashing and the blocking OkHttp execute call all run on the IO dispatcher, off
      // the UI thread.
      withContext(Dispatchers.IO) {
        // 先读磁盘缓存，未命中再下载并落盘
        val file = imgCacheFile(ctx, eff)
        if (file.exists()) {
          // Decoding is capped at 128 px on the longest side. If the cached file cannot be
          // decoded, the value stays null and the download below runs and overwrites the file.
          val b = decodeSampled(file.readBytes(), 128); if (b != null) bmpState.value = b
        }
        if (bmpState.value == null) {
          // Runs only when the disk cache gave no bitmap. A successful reply's bytes are saved
          // before decoding, so the next load can use the disk copy; an error reply is not saved.
          val req = Request.Builder().url(eff).build()
          // The response is closed by use whether or not the body is read.
          Server.http.newCall(req).execute().use { resp ->
            resp.takeIf { it.isSuccessful }?.body?.bytes()?.let { bytes ->
              file.writeBytes(bytes)
              val b = decodeSampled(bytes, 128); if (b != null) bmpState.value = b
            }
          }
        }
      }
    } catch (e: Exception) { Log.e("POSNATIVE", "img fail: ${e.javaClass.simpleName}: ${e.message}") }
  }
  // The placeholder is shown until the bitmap state becomes non-null. The default placeholder
  // reuses the caller's modifier, so it takes the same size as the image.
  val b2 = bmpState.value
  if (b2 != null) Image(b2.asImageBitmap(), null, modifier = modifier.clip(Rds.button), contentScale = scale)
  else placeholder()
}

/** 二次确认对话框：确认走 onYes，取消/关闭走 onNo */
@Composable
fun ConfirmDialog(title: String, text: String, onYes: () -> Unit, onNo: () -> Unit) {
  // Tapping outside or pressing back calls onNo, the same as the cancel button.
  AlertDialog(
    onDismissRequest = onNo,
    confirmButton = { TextButton(onClick = onYes) { Text("确认", fontWeight = FontWeight.Black) } },
    dismissButton = { TextButton(onClick = onNo) { Text("取消") } },
    title = { Text(title, fontWeight = FontWeight.Black) }, text = { Text(text) },
  )
}

/** 抽象弹窗外壳：标题头 + 内容区 + 可选 footer。
 *
 *  @param footer 若为 null 则不渲染 footer 栏（底部直接到内容）
 *  @param headerBg 标题背景色，默认为 Semantic.darkSurfaceAlt
 */
@Composable
fun ModalShell(
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
  headerBg: Color = Semantic.darkSurfaceAlt,
  title: String,
  subtitle: String? = null,
  footer: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  // Turning off the platform default width lets the column below fill the screen width. Height is
  // capped separately at 640 dp.
  Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Column(
      modifier
        .fillMaxWidth().heightIn(max = 640.dp)
        .clip(Rds.card)
        .background(Semantic.neutralSurface)
        .border(Dim.borderWidth, Semantic.neutralBorderDark, Rds.card),
    ) {
      // Header bar
      Row(
        Modifier.fillMaxWidth().background(headerBg)
          .padding(horizontal = Sp.xl, vertical = Sp.lg),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The title column takes the remaining width, which keeps the close box at the end of the
        // header however long the title is.
        Column(Modifier.weight(1f)) {
          Text(title, color = Semantic.onDark, style = Typ.section)
          if (subtitle != null) Text(subtitle, color = Semantic.onDarkSecondary, style = Typ.micro)
        }
        // The "X" box calls the same onDismiss as tapping outside the dialog.
        Box(
          Modifier.size(32.dp).clip(Rds.badge)
            .clickable { onDismiss() },
          contentAlignment = Alignment.Center,
        ) {
          Text("X", color = Semantic.onDarkSecondary, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
      }
      // The content takes all the height left between header and footer, so a tall body shrinks
      // within the 640 dp cap and the footer stays visible.
      Box(Modifier.weight(1f).fillMaxWidth()) { content() }
      // Footer bar（可选）
      if (footer != null) {
        Box(
          Modifier.fillMaxWidth().background(Semantic.neutralSurface)
            .border(Dim.borderWidthThin, Semantic.neutralBorder),
        ) { footer() }
      }
    }
  }
}

/** 选择 chip 统一样式 */
@Composable
fun AppChip(
  label: String, selected: Boolean, modifier: Modifier = Modifier,
  selectedBg: Color = Semantic.primaryLight,
  selectedBorder: Color = Semantic.primaryBorderLight,
  selectedText: Color = C.blue700,
  onClick: () -> Unit,
) {
  // The caller's modifier comes first, so its size or padding applies before the fixed chip
  // height, clip and border.
  Box(
    modifier.height(Dim.chipHeight).clip(Rds.button)
      .background(if (selected) selectedBg else Semantic.neutralSurface)
      .border(Dim.borderWidth, if (selected) selectedBorder else Semantic.neutralBorderDark, Rds.button)
      .clickable { onClick() }.padding(horizontal = Sp.lg),
    contentAlignment = Alignment.Center,
  ) {
    Text(label, color = if (selected) selectedText else Semantic.neutralText,
      style = Typ.title, maxLines = 1)
  }
}

/** 主按钮 / 语义按钮 统一样式 */
@Composable
fun AppButton(
  label: String, onClick: () -> Unit, modifier: Modifier = Modifier,
  variant: ButtonVariant = ButtonVariant.Primary, enabled: Boolean = true,
) {
  // Filled variants use their semantic colour as the background. Both outline variants use the
  // neutral surface and rely on the border and text colour below.
  val accent = when (variant) {
      ButtonVariant.Primary -> Semantic.primary
      ButtonVariant.Success -> Semantic.success
      ButtonVariant.Warning -> Semantic.warning
      ButtonVariant.Danger -> Semantic.danger
      ButtonVariant.Info -> Semantic.info
      ButtonVariant.Outline -> Semantic.neutralSurface
      ButtonVariant.OutlineDanger -> Semantic.neutralSurface
    }
  val textColor = when (variant) {
      ButtonVariant.Outline -> Semantic.neutralText
      ButtonVariant.OutlineDanger -> Semantic.danger
      else -> Semantic.onDark
    }
  // Filled variants still draw a transparent border of the same width, so every variant lays out
  // at the same size.
  val border = when (variant) {
      ButtonVariant.Outline -> Semantic.neutralBorderDark
      ButtonVariant.OutlineDanger -> Semantic.danger
      else -> Color.Transparent
    }
  // When disabled, background and text are drawn at half alpha and clickable ignores taps.
  Box(
    modifier
      .height(Dim.buttonHeight).clip(Rds.button)
      .background(if (enabled) accent else accent.copy(alpha = 0.5f))
      .border(Dim.borderWidth, border, Rds.button)
      .clickable(enabled = enabled) { onClick() }
      .padding(horizontal = Sp.xl),
    contentAlignment = Alignment.Center,
  ) {
    Text(label,
      color = if (enabled) textColor else textColor.copy(alpha = 0.5f),
      style = Typ.title)
  }
}

/** 状态圆点 */
@Composable
fun StatusDot(color: Color, modifier: Modifier = Modifier, size: Dp = Dim.dotSize) {
  Box(modifier.size(size).clip(Rds.dot).background(color))
}

/** 分区标题 */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
  Text(title, modifier = modifier.padding(bottom = Sp.sm),
    color = Semantic.neutralText, style = Typ.title)
}

/** 统一搜索框样式 */
@Composable
fun SearchField(
  value: String, onValueChange: (String) -> Unit, placeholder: String = "搜索",
  modifier: Modifier = Modifier,
) {
  // The search IME action only clears focus. Filtering is left to onValueChange, which fires on
  // every keystroke.
  val fm = LocalFocusManager.current
  BasicTextField(
    value = value, onValueChange = onValueChange,
    modifier = modifier
      .height(Dim.inputHeight).clip(Rds.button)
      .background(Semantic.neutralSurface)
      .border(Dim.borderWidth, Semantic.neutralBorderDark, Rds.button)
      .padding(horizontal = Sp.lg),
    singleLine = true,
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    keyboardActions = KeyboardActions(onSearch = { fm.clearFocus() }),
    textStyle = TextStyle(color = Semantic.neutralText, fontSize = 14.sp,
      fontWeight = FontWeight.Bold),
    decorationBox = { inner ->
      Box(contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn under the inner field only while the value is empty.
        if (value.isEmpty()) Text(placeholder, color = Semantic.neutralTextMuted, style = Typ.body)
        inner()
      }
    },
  )
}

/** 统一加载中/空状态容器 */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
  // LoadingBox and EmptyBox share the same full-width, Sp.x3-padded, centred container, so
  // swapping one for the other does not shift the layout.
  Box(modifier.fillMaxWidth().padding(Sp.x3), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = Semantic.primary, strokeWidth = 3.dp)
  }
}
@Composable
fun EmptyBox(text: String, modifier: Modifier = Modifier) {
  Box(modifier.fillMaxWidth().padding(Sp.x3), contentAlignment = Alignment.Center) {
    Text(text, color = Semantic.neutralTextMuted, style = Typ.body)
  }
}
