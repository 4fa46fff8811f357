/*
 * Submits the chosen poll options. The stored poll is replaced with the one parsed from the reply,
 * or with the old poll on failure, and errors show as a toast.
 */
package com.ralriren.app.ui.post

import androidx.compose.runtime.MutableState

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPoll
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.PostStore
import com.ralriren.app.ui.api.parsePost

internal suspend fun postDetailVote(
    post: ApiPost,
    optionIds: List<Int>,
    old: ApiPoll,
    toast: MutableState<String?>,
) {
    val result = runCatching {
        // Sends the option ids as one comma-joined field; for example, [3, 7] becomes "3,7".
        ApiClient.postObject(
            "/posts/${post.id}/vote",
            mapOf("option_ids" to optionIds.joinToString(",")),
        )
    }
    // If the reply can't be parsed, the stored post stays unchanged.
    result.onSuccess { json ->
        runCatching { parsePost(json) }.getOrNull()?.let { updated ->
            PostStore.update(post.id) { it.copy(poll = updated.poll) }
        }
    }
    // Put the previous poll back when the vote fails
    result.onFailure {
        PostStore.update(post.id) { it.copy(poll = old) }
    }
    result.exceptionOrNull()?.let { toast.value = it.message ?: "\u6295\u7968\u5931\u8d25" }
}
