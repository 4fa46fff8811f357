package com.ralriren.app.ui.post

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiTopic
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These helpers only read or write the state's value. A read during composition subscribes the
 * caller to later changes.
 */
private fun readString1(state: MutableState<String>): String = state.value

private fun readString2(state: MutableState<String>): String = state.value

private fun readString3(state: MutableState<String>): String = state.value

private fun readInt1(state: MutableIntState): Int = state.intValue

private fun readTopics(state: MutableState<List<ApiTopic>>): List<ApiTopic> = state.value

private fun readStringList1(state: MutableState<List<String>>): List<String> = state.value

private fun readStringList2(state: MutableState<List<String>>): List<String> = state.value

private fun readString4(state: MutableState<String?>): String? = state.value

private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag1(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readStringList3(state: MutableState<List<String>>): List<String> = state.value

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readInt2(state: MutableIntState): Int = state.intValue

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readString5(state: MutableState<String?>): String? = state.value

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun onImagePicked(
    scope: CoroutineScope,
    imagesState: MutableState<List<String>>,
    errorState: MutableState<String?>,
    pickingState: MutableState<Boolean>,
    context: Context,
    uri: Uri?
) {
    // A null uri means nothing was picked, so the list and the error message stay as they are.
    if (uri == null) return
    // At most nine images are allowed. The count is checked here, before the upload starts, so a
    // tenth pick is refused with a message and never uploaded.
    if (imagesState.value.size >= 9) {
        errorState.value = "最多 9 张图"
        return
    }
    // The picking flag is set and the old error is cleared on the caller's side, before the
    // coroutine runs. This way the UI shows progress at once.
    pickingState.value = true
    errorState.value = null
    scope.launch { uploadImage(context, pickingState, imagesState, errorState, uri) }
}

/**
 * Clears the title, body, tag and topic fields, and then the stored draft. The busy flag is reset
 * only after both are cleared.
 */
private fun clearDraftFields(context: Context, titleState: MutableState<String>, bodyState: MutableState<String>, tagState: MutableState<String>, topicsState: MutableState<List<String>>, busyState: MutableState<Boolean>) {
    titleState.value = ""
    bodyState.value = ""
    tagState.value = ""
    topicsState.value = emptyList()
    DraftStore.clear(context)
    busyState.value = false
}

/**
 * List minus removes only the first equal entry. If the topic is absent, the list is unchanged.
 */
private fun removeTopic(topic: String, topicsState: MutableState<List<String>>) { topicsState.value = topicsState.value - topic }

// ──────────────────────────────────────────────────────────────────────────
// 共用组件
// ──────────────────────────────────────────────────────────────────────────

@Composable
private fun TopicChip(topic: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalGlassStyle.current
    val shape = CircleShape
    // The chip has no click indication, so selection shows only through the tinted background, the
    // accent border and the bold text.
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) colors.accent.copy(alpha = 0.18f) else colors.cardBackground)
            .border(1.dp, if (selected) colors.accent else colors.cardBorder, shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            topic,
            color = if (selected) colors.accent else colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * The height is taken in dp and stays fixed. With the default of 48, a multi-line field scrolls
 * inside that height rather than growing.
 */
@Composable
private fun PostInput(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    single: Boolean = false,
    height: Int = 48
) {
    val colors = LocalGlassStyle.current
    val shape = RoundedCornerShape(12.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(color = colors.textPrimary, fontSize = 15.sp, lineHeight = 23.sp),
        singleLine = single,
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(shape)
            .background(colors.cardBackground)
            .border(1.dp, colors.cardBorder, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        decorationBox = { inner: @Composable () -> Unit ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder takes the place of the inner field while the value is empty
                if (value.isEmpty()) Text(placeholder, color = colors.textSecondary.copy(alpha = 0.7f), fontSize = 14.sp)
                else inner()
            }
        }
    )
}
