/*
 * Sends a favorite request for a post and discards the response.
 */
package com.ralriren.app.ui.post

import com.ralriren.app.ui.api.ApiClient

internal suspend fun postDetailFavorite(postId: Int) {
    ApiClient.postObject("/posts/$postId/favorite")
}
