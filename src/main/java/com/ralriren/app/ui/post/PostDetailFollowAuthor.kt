/*
 * Follows a post's author by id; any request error reaches the caller.
 */
package com.ralriren.app.ui.post

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost

internal suspend fun postDetailFollowAuthor(p: ApiPost) {
    ApiClient.postObject("/users/${p.authorId}/follow")
}
