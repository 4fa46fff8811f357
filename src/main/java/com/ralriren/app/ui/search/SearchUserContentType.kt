/*
 * Gives every user row a null content type, though indexing items first throws for an out-of-range
 * index.
 */
package com.ralriren.app.ui.search

import com.ralriren.app.ui.api.ApiBriefUser

internal class SearchUserContentType(
    private val items: List<ApiBriefUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
