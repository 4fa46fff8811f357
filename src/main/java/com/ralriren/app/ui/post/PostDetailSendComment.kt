/*
 * Posts a new comment. On success it clears the draft, closes the composer, bumps the stored
 * comment count and reloads the list. Any failure becomes a toast.
 */
package com.ralriren.app.ui.post

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiComment
import com.ralriren.app.ui.api.PostStore

import kotlinx.coroutines.CoroutineScope

internal suspend fun postDetailSendComment(
    postId: Int,
    text: String,
    draft: MutableState<String>,
    composing: MutableState<Boolean>,
    scope: CoroutineScope,
    commentTab: MutableIntState,
    comments: MutableState<List<ApiComment>>,
    toast: MutableState<String?>,
) {
    val result = runCatching {
        ApiClient.postObject("/posts/$postId/comments", mapOf("content" to text))
    }
    if (result.isSuccess) {
        draft.value = ""
        composing.value = false
        // Increments the count locally instead of fetching the post again.
        PostStore.update(postId) { it.copy(comments = it.comments + 1) }
        loadComments(scope, postId, commentTab, comments)
    }
    // Shows the exception's message, or a fixed fallback text when the message is null.
    result.exceptionOrNull()?.let { toast.value = it.message ?: "\u8bc4\u8bba\u5931\u8d25" }
}
