/*
 * Renders a login and registration form in Compose and submits it through ApiClient. Local state
 * in LoginScreen (mode, three field values, busy flag, error text) drives the titles, the optional
 * nickname field and the button. Typing in any field or switching mode clears the error. A tap on
 * the main button first validates the fields locally, then launches a coroutine that posts the
 * credentials. A reply carrying both a token and a user object is stored in the session before
 * control returns to the caller. AuthField is the shared single-line input for each field and
 * masks its text when asked.
 */
package com.ralriren.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiException
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.api.parseUser
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.launch

// 登录 / 注册页：用"账号 + 密码"认证。
// isLogin=true 登录（POST /auth/login）；false 注册（POST /auth/register，含昵称）。
// 成功 → 写入 AppSession 并回调 onSuccess。
@Composable
fun LoginScreen(
    session: AppSession,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    subtitle: String? = null,    // 场景化提示；为 null 时显示默认说明
    modifier: Modifier = Modifier
) {
    val glass = LocalGlassStyle.current
    val scope = rememberCoroutineScope()

    // Mode flag: true for login, false for register. Typed values are kept when the mode changes,
    // and nickname is only read or sent when registering.
    var isLogin by remember { mutableStateOf(true) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // Set just before the request starts and cleared when it finishes; while true it disables and
    // dims the button and swaps its label.
    var busy by remember { mutableStateOf(false) }
    // null hides the error row under the fields.
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier.fillMaxSize()) {
        GlassTopBar(if (isLogin) "登录" else "注册", onBack)
        // imePadding inside the scrolling column lets the form move above the soft keyboard while
        // staying scrollable.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            Text(
                if (isLogin) "登录听澜里" else "注册新账号",
                color = glass.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Black
            )
            Spacer(Modifier.height(6.dp))
            // A supplied subtitle replaces both default texts and is tinted with the accent color
            // instead of the secondary color.
            Text(
                subtitle ?: if (isLogin) "用账号继续浏览、发帖和评论" else "注册后即可参与社区互动",
                color = if (subtitle != null) glass.accent else glass.textSecondary, fontSize = 13.sp
            )

            Spacer(Modifier.height(28.dp))
            // Each field's setter also clears the error, so a stale message disappears as soon as
            // the user edits.
            AuthField("账号", username, "字母、数字或下划线，3-20 位", {
                username = it; error = null
            })
            Spacer(Modifier.height(14.dp))
            AuthField("密码", password, "至少 6 位", { password = it; error = null }, isPassword = true)
            if (!isLogin) {
                Spacer(Modifier.height(14.dp))
                AuthField("昵称", nickname, "别人看到的名字", { nickname = it; error = null })
            }

            error?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = glass.likeColor, fontSize = 13.sp)
            }

            Spacer(Modifier.height(24.dp))
            // 主按钮
            val submitSource = remember { MutableInteractionSource() }
            // No ripple is drawn; the dimmed background and the 请稍候… label are the only press
            // feedback.
            Box(
                Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (busy) glass.accent.copy(alpha = 0.5f) else glass.accent)
                    .clickable(interactionSource = submitSource, indication = null, enabled = !busy) {
                        // Ignores taps while a request is pending, alongside enabled = !busy.
                        if (busy) return@clickable
                        // Checks run in order and only the first failure is shown: with account
                        // and password both blank, only 请输入账号 appears. The nickname check applies
                        // only in register mode.
                        when {
                            username.isBlank() -> error = "请输入账号"
                            password.isBlank() -> error = "请输入密码"
                            !isLogin && nickname.isBlank() -> error = "请输入昵称"
                            else -> {
                                // busy is set before the coroutine launches, so the button is
                                // disabled from this tap on.
                                busy = true; error = null
                                // runCatching routes any thrown error to onFailure. An
                                // ApiException shows its own message, and any other error shows
                                // the generic network message.
                                scope.launch {
                                    runCatching {
                                        // Username and nickname are trimmed, but the password is
                                        // sent exactly as typed, so leading or trailing spaces
                                        // count.
                                        if (isLogin) ApiClient.postObject(
                                            "/auth/login",
                                            mapOf("username" to username.trim(), "password" to password)
                                        )
                                        else ApiClient.postObject(
                                            "/auth/register",
                                            mapOf("username" to username.trim(), "password" to password, "nickname" to nickname.trim())
                                        )
                                    }.also { busy = false }.onSuccess { json ->
                                        val token = json.optString("token")
                                        val userJson = json.optJSONObject("user")
                                        // The also step clears busy before either branch runs, so
                                        // the button comes back on success and failure alike. A
                                        // reply is accepted only with a non-blank token and a user
                                        // object; otherwise a data error is shown and nothing is
                                        // saved.
                                        if (token.isNullOrBlank() || userJson == null) {
                                            error = "登录失败：返回数据异常"
                                        } else {
                                            // The session is written before onSuccess, so the
                                            // caller already sees the logged-in state when it
                                            // reacts.
                                            session.save(token, parseUser(userJson))
                                            onSuccess()
                                        }
                                    }.onFailure { e -> error = if (e is ApiException) e.message else "网络不太好，稍后再试" }
                                }
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (busy) "请稍候…" else if (isLogin) "登 录" else "注 册",
                    color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp
                )
            }

            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isLogin) "还没有账号？" else "已经有账号了？",
                    color = glass.textSecondary, fontSize = 13.sp
                )
                Spacer(Modifier.width(4.dp))
                val switchModeSource = remember { MutableInteractionSource() }
                Text(
                    if (isLogin) "去注册" else "去登录",
                    color = glass.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(interactionSource = switchModeSource, indication = null) {
                        // Switching mode clears the error but keeps every typed value, so a
                        // username entered for login carries over to registration.
                        isLogin = !isLogin; error = null
                    }
                )
            }

            Spacer(Modifier.height(28.dp))
            Text(
                "未登录也可以浏览帖子，但发帖、评论、点赞和编辑资料需要先登录。",
                color = glass.textSecondary.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 18.sp
            )
        }
    }
}

/**
 * Labeled single-line input whose text is owned by the caller through value and onValueChange.
 * isPassword masks characters with PasswordVisualTransformation.
 */
@Composable
private fun AuthField(
    label: String, value: String, placeholder: String,
    onValueChange: (String) -> Unit, isPassword: Boolean = false
) {
    val glass = LocalGlassStyle.current
    Column {
        Text(label, color = glass.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = value, onValueChange = onValueChange,
            textStyle = TextStyle(color = glass.textPrimary, fontSize = 15.sp),
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
                .background(glass.cardBackground).border(1.dp, glass.cardBorder, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // While value is empty, the placeholder is drawn in place of the inner text
                    // field rather than layered over it.
                    if (value.isEmpty()) Text(placeholder, color = glass.textSecondary.copy(alpha = 0.7f), fontSize = 14.sp)
                    else inner()
                }
            }
        )
    }
}
