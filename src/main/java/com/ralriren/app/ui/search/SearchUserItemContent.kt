/*
 * Draws one search result row for a user in items, with a click that reports the nickname and id,
 * and an indented hairline under every row but the last.
 */
package com.ralriren.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralriren.app.ui.api.ApiBriefUser
import com.ralriren.app.ui.components.Hairline

internal class SearchUserItemContent(
    private val items: List<ApiBriefUser>,
    private val onUserClick: (String, Int) -> Unit,
    private val users: MutableState<List<ApiBriefUser>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        UserRow(
            user = user,
            onClick = remember(onUserClick, user) { { onUserClick(user.nickname, user.id) } },
        )
        // The last row is judged by the size of users.value, not items.
        if (index != users.value.lastIndex) {
            Hairline(modifier = Modifier.padding(start = 62.dp))
        }
    }
}
