package com.ralriren.app.ui.topics

import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiTopic
import kotlinx.coroutines.CoroutineScope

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
