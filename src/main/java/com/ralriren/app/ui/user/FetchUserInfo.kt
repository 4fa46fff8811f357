/*
 * Loads one user's JSON object by id; any thrown exception becomes a failed Result.
 */
package com.ralriren.app.ui.user

import com.ralriren.app.ui.api.ApiClient
import org.json.JSONObject

suspend fun fetchUserInfo(userId: Int): Result<JSONObject> = runCatching {
    ApiClient.getObject("/users/$userId")
}
