/*
 * Loads a user's posts as a JSON array; any thrown exception becomes a failed Result.
 */
package com.ralriren.app.ui.user

import com.ralriren.app.ui.api.ApiClient
import org.json.JSONArray

suspend fun fetchUserPosts(userId: Int): Result<JSONArray> = runCatching {
    ApiClient.getArray("/users/$userId/posts")
}
