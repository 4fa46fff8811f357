/*
 * Builds each row's key by passing its index and user from items to the supplied key function.
 */
package com.ralriren.app.ui.search

import com.ralriren.app.ui.api.ApiBriefUser

internal class SearchUserKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<ApiBriefUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
