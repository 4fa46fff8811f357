/*
 * Wraps one group label as a composable lazy-list item that draws it with GroupHeader.
 */
package com.ralriren.app.ui.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GroupHeaderItem(
    private val group: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GroupHeader(group)
    }
}
