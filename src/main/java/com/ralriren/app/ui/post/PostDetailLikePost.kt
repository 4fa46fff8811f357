/*
 * Sends a like request and merges the returned count and state into the stored post; request
 * errors propagate.
 */
package com.ralriren.app.ui.post

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.PostStore

internal suspend fun postDetailLikePost(postId: Int, nextLiked: Boolean) {
    val json = ApiClient.postObject("/posts/$postId/like")
    PostStore.update(postId) {
        it.copy(
            likes = json.optInt("likes", it.likes),
            liked = json.optBoolean("liked", nextLiked),
        )
    }
}
