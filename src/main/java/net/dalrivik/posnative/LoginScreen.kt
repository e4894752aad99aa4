/*
 * Shows a staff login form for a POS terminal, posts the brand ID, username and password to a
 * login endpoint, and on success keeps the trimmed brand before handing control back through
 * onSuccess. All form values live in remembered state inside LoginScreen. The local doLogin reads
 * that state, launches the request and maps each ApiResult kind to either success or an error
 * message. The submit button and the Done key of every field all call doLogin. A tappable server
 * line opens an inline editor that passes a new base URL to Server.save.
 */
package net.dalrivik.posnative

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 品牌 + 員工帳號 登入 → /login/postLoginForStaff。
 */
@Composable
fun LoginScreen(onSuccess: () -> Unit) {
    // Seeded from AppState.brand, so a brand saved by an earlier successful login is filled in
    // when the screen opens.
    var brand by remember { mutableStateOf(AppState.brand) }
    var name by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // An empty string means no error; any other text is shown in red under the password field.
    var err by remember { mutableStateOf("") }
    // Set while a request is in flight; it blocks repeat submissions and switches the button's
    // colour and label.
    var busy by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // Called from the button and from each field's Done action, so a login can be started from any
    // field.
    fun doLogin() {
        // Only the password length is logged, not its text.
        Log.d("POSNATIVE", "doLogin click busy=$busy user=[$name] passLen=${pass.length}")
        // Stops a second request when, for example, the button is tapped and Done is pressed
        // before the first call returns.
        if (busy) return
        // The username is checked with isBlank but the password with isEmpty. A username of "  "
        // is rejected, while a password of " " passes and is sent as typed.
        if (name.isBlank() || pass.isEmpty()) { err = "請輸入帳號與密碼"; return }
        // busy is set before the coroutine starts, so another call in the same frame already
        // returns at the busy check.
        busy = true; err = ""
        // The coroutine is bound to this composition's scope and is cancelled if LoginScreen
        // leaves the composition.
        scope.launch {
            // Brand and username are trimmed before sending; the password is sent exactly as
            // entered.
            val r = Api.api("/login/postLoginForStaff", mapOf(
                "brand" to brand.trim(), "username" to name.trim(), "password" to pass
            ))
            // Cleared before the result is inspected, so the button is enabled again for every
            // outcome.
            busy = false
            Log.d("POSNATIVE", "login result: $r")
            when (r) {
                is ApiResult.Ok -> {
                    // An Ok result whose code is not 200 shows the server's msg, or a default
                    // message when msg is empty.
                    if (r.code == 200) {
                        // staffName is reset to an empty string before the brand is stored and the
                        // screen leaves.
                        AppState.staffName = ""
                        AppState.brand = brand.trim()
                        // Saves the trimmed brand under the key "brand" in the private "pos"
                        // preferences; apply writes it in the background.
                        ctx.getSharedPreferences("pos", Context.MODE_PRIVATE)
                            .edit().putString("brand", brand.trim()).apply()
                        // Called only after AppState and the preferences hold the new brand.
                        onSuccess()
                    } else err = r.msg.ifEmpty { "登入失敗，請重試" }
                }
                is ApiResult.NetError -> err = "網絡異常，請重試"
                // AuthExpired is matched by value rather than with is, so it is a single object,
                // not a class with fields.
                ApiResult.AuthExpired -> err = "登入狀態過期"
            }
        }
    }

    // A full-screen dark background centers one card that scrolls vertically when the content is
    // taller than the screen.
    Box(Modifier.fillMaxSize().background(Semantic.darkSurface), contentAlignment = Alignment.Center) {
        // 居中卡片 (max 400dp)，可垂直捲動。
        Column(
            Modifier
                .widthIn(max = 400.dp)
                .padding(vertical = 10.dp)
                .verticalScroll(rememberScrollState())
                .clip(RoundedCornerShape(24.dp))
                .background(Semantic.darkSurfaceAlt)
                .border(Dim.borderWidth, Semantic.darkBorder, RoundedCornerShape(24.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Logo 品牌標記 (圓角方塊 "想" 字)
            Box(
                Modifier.size(64.dp).clip(Rds.card).background(Semantic.primary),
                contentAlignment = Alignment.Center
            ) { Text("想", color = Semantic.onDark, fontSize = 28.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.height(Sp.lg))
            Row {
                Text("想點就點 ", color = Semantic.onDark, style = Typ.display)
                Text("收銀終端", color = Semantic.warningOnDark, style = Typ.display)
            }
            Text("使用品牌 ID + 門店員工帳號登入", color = Semantic.onDarkSecondary, style = Typ.body)

            Spacer(Modifier.height(14.dp))
            Text("品牌 ID", color = C.slate400, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            LabeledInput(brand, { brand = it }, "請輸入品牌 ID", false, focus) { doLogin() }

            Spacer(Modifier.height(14.dp))
            Text("員工帳號", color = C.slate400, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            LabeledInput(name, { name = it }, "請輸入帳號", false, focus) { doLogin() }

            Spacer(Modifier.height(14.dp))
            Text("密碼", color = C.slate400, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(6.dp))
            // Passing true for secret masks the password on screen; pass itself keeps the plain
            // text.
            LabeledInput(pass, { pass = it }, "請輸入密碼", true, focus) { doLogin() }

            // The spacer and message are added only when err has text, so the layout does not
            // leave a gap when there is no error.
            if (err.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(err, color = C.red500, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            // Stays clickable while busy; repeat taps are absorbed by the busy check in doLogin.
            Box(
                Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (busy) C.blue800 else C.blue600)
                    .clickable { Log.d("POSNATIVE", "btn tapped"); doLogin() },
                contentAlignment = Alignment.Center
            ) {
                Text(if (busy) "登入中..." else "登 入 系 統", color = C.white, fontSize = 17.sp, fontWeight = FontWeight.Black)
            }

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.align(Alignment.CenterHorizontally)
                    .clickable { showServer = !showServer }
            ) {
                Text("伺服器: ${Server.base.removePrefix("https://")}",
                    color = C.slate500, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            if (showServer) {
                // Remembered inside the if block, so the edit is dropped when the editor closes
                // and is seeded again from Server.base the next time it opens.
                var tempUrl by remember { mutableStateOf(Server.base) }
                Spacer(Modifier.height(8.dp))
                BasicTextField(
                    value = tempUrl, onValueChange = { tempUrl = it },
                    modifier = Modifier.fillMaxWidth().height(44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(C.slate800)
                        .border(1.dp, C.slate700, RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp),
                    textStyle = TextStyle(color = C.white, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(C.blue400),
                )
                Spacer(Modifier.height(8.dp))
                Row {
                    Box(
                        Modifier.height(36.dp).clip(RoundedCornerShape(8.dp))
                            .background(C.emerald600)
                            .clickable {
                                // Passes the edited text and the context to Server.save, then
                                // hides the editor.
                                Server.save(ctx, tempUrl); showServer = false
                            }.padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("保存並重試登入", color = C.white, fontSize = 12.sp, fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}

/**
 * Holds no state of its own: the caller owns value and updates it through onChange. Pressing Done
 * clears focus and then calls onSubmit.
 */
@Composable
private fun LabeledInput(value: String, onChange: (String) -> Unit, placeholder: String, secret: Boolean, fm: FocusManager, onSubmit: () -> Unit) {
    // The mask changes only what is drawn; onChange still receives the unmasked text.
    val visual: VisualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth().height(54.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(C.slate800)
            .border(2.dp, C.slate700, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        textStyle = TextStyle(color = C.white, fontSize = 16.sp, fontWeight = FontWeight.Bold),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { fm.clearFocus(); onSubmit() }),
        singleLine = true,
        visualTransformation = visual,
        cursorBrush = SolidColor(C.blue400),
        decorationBox = { inner ->
            Box(Modifier, contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn only while value is empty, in the same Box as the inner
                // field, so the two overlap at the start edge.
                if (value.isEmpty()) Text(placeholder, color = C.slate600, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                inner()
            }
        }
    )
}
