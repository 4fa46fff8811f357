package com.ralriren.app.ui.topics

import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiTopic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handler for one topic's subscribe button; each click runs toggleSubscribe with the
 * captured topic, scope and state.
 */
internal class SubscribeClick(
    private val topic: ApiTopic,
    private val onRequireLogin: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val topicsState: MutableState<List<ApiTopic>>,
) : () -> Unit {
    override fun invoke() {
        toggleSubscribe(onRequireLogin, scope, topicsState, topic)
    }
}

/**
 * Runs only in the success callback passed to onRequireLogin, so the toggle waits for login; the
 * server's answer then sets the topic's flag (see postSubscribe).
 */
internal fun toggleSubscribe(
    onRequireLogin: (String, () -> Unit) -> Unit,
    scope: CoroutineScope,
    topicsState: MutableState<List<ApiTopic>>,
    topic: ApiTopic,
) {
    onRequireLogin("订阅板块需要先登录") {
        scope.launch { postSubscribe(topic, topicsState) }
    }
}
