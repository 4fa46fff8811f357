package com.ralriren.app.ui.topics

import com.ralriren.app.ui.api.ApiTopic

// Content type lookup: items carry no content type.
internal class TopicItemContentType(
    private val items: List<ApiTopic>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range position, as the key lookup does.
        items[index]
        return null
    }
}
