/*
 * Turns a key function that takes an index and a topic into a key lookup by index for a lazy list.
 */
package com.ralriren.app.ui.topics

import com.ralriren.app.ui.api.ApiTopic

internal class TopicItemKey(
    private val key: (Int, ApiTopic) -> Any,
    private val items: List<ApiTopic>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
