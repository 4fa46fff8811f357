/*
 * Returns null as the content type for every index, after items[index] throws on a bad index.
 */
package com.ralriren.app.ui.growth

import com.ralriren.app.ui.api.ApiPost

private class FavoriteItemContentType(
    private val items: List<ApiPost>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
