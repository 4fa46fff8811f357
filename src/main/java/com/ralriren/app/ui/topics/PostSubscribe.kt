/*
 * Posts a topic's subscribe request and, on success, stores the server's subscription flag in the
 * shared topic list.
 */
package com.ralriren.app.ui.topics

import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiTopic

internal suspend fun postSubscribe(
    topic: ApiTopic,
    topicsState: MutableState<List<ApiTopic>>,
) {
    // Failures are caught here, so a failed request leaves the list untouched.
    val result = runCatching {
        ApiClient.postObject("/topics/${topic.id}/subscribe")
    }
    if (result.isSuccess) {
        // Without a "subscribed" field in the reply, assume the toggle took effect
        val subscribed = result.getOrThrow().optBoolean("subscribed", !topic.subscribed)
        // A fresh list replaces the state value, and other topics keep their objects.
        topicsState.value = topicsState.value.map {
            if (it.id == topic.id) it.copy(subscribed = subscribed) else it
        }
    }
}
