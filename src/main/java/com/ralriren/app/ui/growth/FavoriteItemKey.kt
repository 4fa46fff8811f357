/*
 * Builds each row key by passing the index and the post at it to the supplied key function.
 */
package com.ralriren.app.ui.growth

import com.ralriren.app.ui.api.ApiPost

private class FavoriteItemKey(
    private val key: (Int, ApiPost) -> Any,
    private val items: List<ApiPost>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
