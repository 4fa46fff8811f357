/*
 * Renders the composer's publish or save button and, on tap, checks the caller's post state, sends
 * it to the server and reports the outcome. Every value it reads or writes is a MutableState owned
 * by the caller, so changes to busy, error and the label recompose the caller's UI. A valid tap
 * sets busy, then a coroutine builds string parameters and posts them to the create or edit path.
 * On success it clears the draft for new posts, stores the returned post and passes its id to
 * onPublished; on failure it writes an error message.
 */
package com.ralriren.app.ui.post

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiException
import com.ralriren.app.ui.api.PostStore
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.theme.GlassStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

internal class PublishButton(
    private val style: GlassStyle,
    private val scope: CoroutineScope,
    private val isEdit: Boolean,
    private val context: Context,
    private val onPublished: (Int) -> Unit,
    private val editPostId: Int,
    private val busy: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
    private val pollOn: MutableState<Boolean>,
    private val content: MutableState<String>,
    private val error: MutableState<String?>,
    private val pollOptions: MutableState<List<String>>,
    private val title: MutableState<String>,
    private val link: MutableState<String>,
    private val topicId: MutableIntState,
    private val images: MutableState<List<String>>,
    private val tags: MutableState<List<String>>,
    private val pollMultiple: MutableState<Boolean>,
    private val pollDays: MutableIntState,
) {
    @Composable
    fun RowScope.Content() {
        // The button is disabled while a submit or an upload is running; the background is dimmed
        // in that case too.
        val enabled = !busy.value && !uploading.value
        val buttonModifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (enabled) style.accent else style.accent.copy(alpha = 0.45f)
            )
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed only on the fixed constructor values: the lambda reads each state's value at click
        // time, so it always sees current input without being rebuilt.
        val onClick = remember(scope, isEdit, context, onPublished, editPostId) {
            {
                // Guards against a second submit from a tap that arrives before recomposition
                // disables the button.
                if (!busy.value) {
                    if (!pollOn.value && content.value.isBlank()) {
                        error.value = "说点什么再发吧"
                    } else if (pollOn.value && pollOptions.value.count { it.isNotBlank() } < 2) {
                        error.value = "投票至少要有 2 个选项"
                    } else if (pollOn.value && title.value.isBlank() && content.value.isBlank()) {
                        error.value = "投票需要标题或说明"
                    } else {
                        // Set before launching. Both the success and failure branches reset it, so
                        // the button re-enables either way.
                        busy.value = true
                        error.value = null

                        scope.launch {
                            // Exceptions from building the parameters are caught here as well, not
                            // only those from the request.
                            runCatching {
                                // Options are trimmed and empties dropped, e.g. [" A ", "", "B"]
                                // becomes the JSON array ["A","B"]; with no poll the field is an
                                // empty string.
                                val pollOptsJson = if (pollOn.value) {
                                    val validOpts = pollOptions.value
                                        .map { it.trim() }
                                        .filter { it.isNotEmpty() }
                                    JSONArray(validOpts).toString()
                                } else {
                                    ""
                                }

                                // Every value goes as a string. Lists are comma-joined, and
                                // poll_days is forced to "0" when the poll is off, while
                                // poll_multiple is sent as is.
                                val params = mapOf(
                                    "title" to title.value.trim(),
                                    "content" to content.value.trim(),
                                    "link" to link.value.trim(),
                                    "topic_id" to topicId.intValue.toString(),
                                    "images" to images.value.joinToString(","),
                                    "tags" to tags.value.joinToString(","),
                                    "poll_options" to pollOptsJson,
                                    "poll_multiple" to if (pollMultiple.value) "1" else "0",
                                    "poll_days" to if (pollOn.value) pollDays.intValue.toString() else "0",
                                )

                                // Create and edit send identical parameters; only the path
                                // differs.
                                ApiClient.postObject(if (isEdit) "/posts/$editPostId" else "/posts", params)
                            }.onSuccess { obj ->
                                busy.value = false
                                if (!isEdit) DraftStore.clear(context)
                                // The reply is the saved post; storing it lets its detail page show it at once.
                                PostStore.upsert(parsePost(obj))
                                // If the reply has no id, editPostId is passed on instead.
                                onPublished(obj.optInt("id", editPostId))
                            }.onFailure { throwable ->
                                busy.value = false
                                // An ApiException shows its own message; any other failure gets
                                // one generic network message.
                                error.value = when (throwable) {
                                    is ApiException -> throwable.message
                                    else -> "网络不太好，稍后再试"
                                }
                            }
                        }
                    }
                }
            }
        }
        // Busy takes priority over uploading, so a submit label shows even while an upload flag is
        // set.
        val label = when {
            busy.value -> if (isEdit) "保存中…" else "发布中…"
            uploading.value -> "上传中…"
            isEdit -> "保存"
            else -> "发布"
        }
        Box(
            modifier = buttonModifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .padding(horizontal = 14.dp, vertical = 7.dp),
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
