/*
 * A Compose screen for editing the session user's nickname, bio, gender and avatar, which it
 * submits together to "/me". The form state is copied from session.user into remembered state.
 * save() checks the nickname, posts the fields, stores the parsed reply back into the session and
 * then calls onSave. Picking an image runs its own path: the image is decoded for a local preview,
 * then uploaded, and the returned URL replaces avatarUrl. That URL only reaches the profile at the
 * next save. Two private helpers draw the gender chips and the labelled text fields.
 */
package com.ralriren.app.ui.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.api.parseUser
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.Avatar
import com.ralriren.app.ui.components.GlassCard
import com.ralriren.app.ui.components.GlassIconButton
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.launch

/**
 * 编辑资料 — 提交到 /me。
 * 可改 昵称 / 简介 / 性别 / 头像。
 * 保存成功后顺便刷新缓存的用户信息。
 */
@Composable
fun EditProfileScreen(
    session: AppSession,
    onBack: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val glass = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // me is read on every recomposition, but the remember blocks below have no keys. They copy it
    // only on first composition, so a later session update does not overwrite edits in progress.
    val me = session.user

    // A missing user or nickname gives an empty string, and save() then refuses to submit until a
    // nickname is typed.
    var nickname by remember { mutableStateOf(me?.nickname ?: "") }
    var bio by remember { mutableStateOf(me?.bio ?: "") }
    // 空白或缺失的性别按「未知」处理
    var gender by remember {
        // A null gender or one like "  " becomes "未知", which matches the first chip. A stored
        // value outside the three chip labels selects no chip but is still sent back as it is.
        mutableStateOf(me?.gender?.takeIf { it.isNotBlank() } ?: "未知")
    }
    // Guards save() against re-entry and drives the dimmed icon tint, button colour and button
    // label.
    var saving by remember { mutableStateOf(false) }
    // The one message shown under the form, where null hides it. It is cleared when a save or
    // upload starts and whenever the nickname is edited.
    var error by remember { mutableStateOf<String?>(null) }
    // 头像：原 URL，选图后转本地预览、上传成功后替换为服务器 URL
    var avatarUrl by remember { mutableStateOf(me?.avatar ?: "") }
    var localPreview by remember { mutableStateOf<Bitmap?>(null) }
    var uploadingAvatar by remember { mutableStateOf(false) }

    // Local function that closes over the form state; both the top-bar icon and the bottom button
    // call it.
    fun save() {
        // Taps while a request is in flight are dropped, so a double tap sends one POST.
        if (saving) return
        // isBlank rejects a whitespace-only nickname. The trimmed value is what gets sent, so "
        // Ann " is posted as "Ann".
        if (nickname.isBlank()) { error = "昵称不能为空"; return }
        saving = true
        error = null
        // rememberCoroutineScope cancels this coroutine if the screen leaves composition.
        scope.launch {
            // runCatching turns any thrown error from the request or parsing into a failure, so
            // the code below still resets saving.
            val result = runCatching {
                // avatarUrl goes as it is: the original URL, the URL from a finished upload, or an
                // empty string if there was none.
                ApiClient.postObject("/me", mapOf(
                    "nickname" to nickname.trim(),
                    "bio" to bio.trim(),
                    "gender" to gender,
                    "avatar" to avatarUrl,
                ))
            }
            // Reset before branching, so both outcomes re-enable saving.
            saving = false
            // On failure the exception message is shown, falling back to "保存失败" when it is null.
            result.onSuccess {
                // The session is updated before onSave runs, so whatever onSave leads to already
                // sees the new values.
                session.updateUser(parseUser(it)) // 刷新缓存
                onSave()
            }.onFailure { error = it.message ?: "保存失败" }
        }
    }

    // 选头像 → 预览 → 上传 → 用返回的 URL 作为 avatar（需保存才写入资料）
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Set before launching, so the avatar and camera badge ignore further taps at once.
        uploadingAvatar = true
        error = null
        scope.launch {
            try {
                // This first stream is used only for the preview. If the stream cannot be opened
                // or the data cannot be decoded, the preview becomes null.
                localPreview = context.contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
                // Collects the upload's failure message from inside the use block so it can be
                // applied after the stream is closed.
                var failMsg: String? = null
                // A second stream is opened because decoding consumed the first. The whole file is
                // read into memory and sent with a fixed filename, with the resolver's MIME type
                // or "image/jpeg" as fallback. If the reply has no "url", optString keeps the
                // current avatarUrl.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    ApiClient.upload(
                        bytes = input.readBytes(),
                        filename = "avatar.jpg",
                        mimeType = context.contentResolver.getType(uri) ?: "image/jpeg",
                    ).onSuccess { avatarUrl = it.optString("url", avatarUrl) }
                        .onFailure { failMsg = it.message }
                }
                // A failure whose message is null leaves error null, so nothing is shown.
                if (failMsg != null) error = failMsg
            } catch (e: Exception) {
                // Exceptions from opening or reading the content land here; a null message
                // likewise shows nothing.
                error = e.message
            } finally {
                // Cleared on success, failure and exception alike, so the overlay and tap lock
                // never stay stuck.
                uploadingAvatar = false
            }
        }
    }

    // The whole form scrolls vertically.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        GlassTopBar(
            title = "编辑资料",
            onBack = onBack,
            trailing = {
                GlassIconButton(
                    icon = AppIcons.save,
                    onClick = { save() },
                    tint = if (saving) glass.textSecondary else glass.accent,
                    contentDescription = "保存",
                )
            },
        )

        GlassCard(modifier = Modifier.padding(16.dp)) {
            // 头像（点击选图；上传中显示 loading）
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Children are drawn in order, so the upload overlay declared last sits above both
                // the avatar and the camera badge.
                Box(contentAlignment = Alignment.TopStart) {
                    Avatar(
                        name = nickname,
                        size = 80.dp,
                        avatarUrl = avatarUrl,
                        localBitmap = localPreview,
                        onClick = { if (!uploadingAvatar) pickAvatar.launch("image/*") },
                    )
                    // 相机角标：提示可点击更换
                    GlassIconButton(
                        icon = AppIcons.camera,
                        onClick = { if (!uploadingAvatar) pickAvatar.launch("image/*") },
                        contentDescription = "更换头像",
                        size = 32.dp,
                        modifier = Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp),
                    )
                    // The overlay is the same 80dp circle as the Avatar, so it covers it exactly.
                    if (uploadingAvatar) {
                        Box(
                            modifier = Modifier.size(80.dp).clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.45f)),
                            contentAlignment = Alignment.Center,
                        ) { Text("上传中", color = Color.White, fontSize = 11.sp) }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "点击头像更换，支持 jpg / png",
                color = glass.textSecondary.copy(alpha = 0.75f), fontSize = 11.sp,
            )

            Spacer(Modifier.height(16.dp))
            // Typing in the nickname clears any error, e.g. "昵称不能为空" disappears on the first
            // keystroke.
            ProfileField("昵称", nickname) { nickname = it; error = null }

            // 性别（默认「未知」）
            Text("性别", color = glass.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The list fixes the chip order; a chip is selected by plain string equality with
                // gender.
                listOf("未知", "男", "女").forEach { g ->
                    GenderChip(label = g, selected = gender == g) { gender = g }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Unlike the nickname, bio edits leave the error in place.
            ProfileField("简介", bio, placeholder = "写点什么介绍一下自己") { bio = it }

            // The UID line appears only when the session has a user.
            me?.let {
                Spacer(Modifier.height(6.dp))
                Text("UID ${it.uid}", color = glass.textSecondary, fontSize = 12.sp)
            }

            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = glass.likeColor, fontSize = 13.sp)
            }

            Spacer(Modifier.height(18.dp))
            // 保存按钮
            val saveSource = remember { MutableInteractionSource() }
            // indication = null removes the ripple, so the only feedback is the dimmed background.
            // Taps while saving still reach save(), which returns early.
            Box(
                modifier = Modifier
                    .fillMaxWidth().height(46.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (saving) glass.accent.copy(alpha = 0.5f) else glass.accent)
                    .clickable(interactionSource = saveSource, indication = null) { save() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (saving) "保存中…" else "保存资料",
                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** 性别选择 chip */
@Composable
private fun GenderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val glass = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    // Selection changes four things together: tinted background, accent border, accent text and
    // semibold weight.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) glass.accent.copy(alpha = 0.16f) else glass.cardBackground)
            .border(1.dp, if (selected) glass.accent else glass.cardBorder, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
    ) {
        Text(
            text = label,
            color = if (selected) glass.accent else glass.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** 表单输入框（玻璃风：浅卡底 + 描边 + placeholder） */
@Composable
private fun ProfileField(
    label: String,
    value: String,
    placeholder: String = "",
    onChange: (String) -> Unit,
) {
    val glass = LocalGlassStyle.current
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(label, color = glass.textSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        // The field is controlled: it shows only the value passed in, so onChange must write the
        // new text back into the caller's state or typing has no visible effect.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth()
                .background(glass.cardBackground, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, glass.cardBorder, RoundedCornerShape(12.dp))
                .padding(12.dp),
            textStyle = TextStyle(color = glass.textPrimary, fontSize = 15.sp),
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only when the value is empty and a placeholder was
                    // given, so the nickname field, which passes none, never shows one.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(placeholder, color = glass.textSecondary.copy(alpha = 0.6f), fontSize = 15.sp)
                    }
                    // The inner text field is drawn after the placeholder in the same Box, so the
                    // cursor appears on top of the hint.
                    inner()
                }
            },
        )
    }
}
