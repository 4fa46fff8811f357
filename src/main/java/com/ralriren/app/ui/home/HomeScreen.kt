package com.ralriren.app.ui.home

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.PostStore

/**
 * The caller has already applied the optimistic change; `before` is restored if the request fails.
 */
private suspend fun sendLike(post: ApiPost, nextLiked: Boolean, before: ApiPost) {
    runCatching {
        ApiClient.postObject("/posts/${post.id}/like")
    }.onSuccess { actual ->
        PostStore.update(post.id) {
            // Server values win; a missing field keeps the current count or the requested liked
            // state.
            it.copy(
                likes = actual.optInt("likes", it.likes),
                liked = actual.optBoolean("liked", nextLiked)
            )
        }
    }.onFailure {
        // Roll back to the state from before the optimistic update
        PostStore.update(before.id) { it.copy(likes = before.likes, liked = before.liked) }
    }
}
