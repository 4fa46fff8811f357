/*
 * Maps each list index to a content type, always returning null.
 */
package com.ralriren.app.ui.tag

import com.ralriren.app.ui.api.ApiPost

class TagPostsScreenContentType(
    private val items: List<ApiPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws IndexOutOfBoundsException when index lies outside items.
        items[index]
        return null
    }
}
