/*
 * Draws the topic row for one lazy-list index with a subscribe click handler, followed by an inset
 * divider unless the row is last. The row's topic is read from items, while the last-row check
 * uses list.
 */
package com.ralriren.app.ui.topics

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralriren.app.ui.api.ApiTopic
import com.ralriren.app.ui.components.Hairline
import kotlinx.coroutines.CoroutineScope

internal class TopicItemContent(
    private val items: List<ApiTopic>,
    private val onRequireLogin: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val list: List<ApiTopic>,
    private val topicsState: MutableState<List<ApiTopic>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val topic = items[index]
        // The handler is kept across recompositions and rebuilt only when the login callback,
        // scope or topic changes; topicsState is not a key.
        val click = remember(onRequireLogin, scope, topic) {
            SubscribeClick(topic, onRequireLogin, scope, topicsState)
        }
        TopicRow(topic = topic, onClick = click)
        // Divider between rows, not after the last one
        if (index != list.lastIndex) {
            Hairline(Modifier.padding(start = 52.dp))
        }
    }
}
