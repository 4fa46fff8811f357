/*
 * Likes or unlikes a comment through the API and rewrites the matching entry in the shared comment
 * list from the server's reply.
 */
package com.ralriren.app.ui.post

import androidx.compose.runtime.MutableState

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiComment

internal suspend fun postDetailLikeComment(
    comment: ApiComment,
    comments: MutableState<List<ApiComment>>,
    next: Boolean,
) {
    // Captures a failure instead of throwing it, so the list can be restored below.
    val result = runCatching {
        ApiClient.postObject("/comments/${comment.id}/like")
    }
    result.onSuccess { json ->
        comments.value = comments.value.map {
            if (it.id == comment.id) {
                // Missing reply fields fall back: likes keeps the current count, and liked takes
                // the requested next value.
                it.copy(
                    likes = json.optInt("likes", it.likes),
                    liked = json.optBoolean("liked", next),
                )
            } else {
                it
            }
        }
    }
    // Restore the comment as it was before the request
    result.onFailure {
        comments.value = comments.value.map { if (it.id == comment.id) comment else it }
    }
}
