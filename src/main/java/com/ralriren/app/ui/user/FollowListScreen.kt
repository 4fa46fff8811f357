/*
 * Shows a screen that fetches a JSON array of users for one user id and type, then shows a top bar
 * above a loading message, an empty message, or a scrolling list of user rows. The fetch runs in a
 * launched effect. A failed request and unparsable entries are dropped without notice, so a
 * failure looks like an empty list. Tapping a row passes its nickname and id to the caller.
 */
package com.ralriren.app.ui.user

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.api.ApiBriefUser
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.parseBriefUser
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.Hairline
import com.ralriren.app.ui.search.UserRow
import com.ralriren.app.ui.theme.LocalGlassStyle

/** 用户列表（从 /users/{userId}/{type} 加载）。 */
@Composable
fun FollowListScreen(
    userId: Int,
    type: String,
    title: String,
    onBack: () -> Unit,
    onUserClick: (nickname: String, userId: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val style = LocalGlassStyle.current
    var list by remember { mutableStateOf<List<ApiBriefUser>>(emptyList()) }
    // Starts true, so the first frame shows the loading text.
    var loading by remember { mutableStateOf(true) }

    // Keyed on userId and type, so a change to either restarts the fetch; loading is not set back
    // to true, so the old list stays until the new one replaces it.
    LaunchedEffect(userId, type) {
        // A thrown request leaves list unchanged; below, each bad entry is skipped alone, e.g.
        // five entries with one malformed give four rows.
        runCatching {
            ApiClient.getArray("/users/$userId/$type")
        }.onSuccess { arr ->
            list = (0 until arr.length()).mapNotNull { idx ->
                runCatching { parseBriefUser(arr.getJSONObject(idx)) }.getOrNull()
            }
        }
        // Reached after both success and failure.
        loading = false
    }

    Column(modifier.fillMaxSize()) {
        GlassTopBar(title, onBack)
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = style.textSecondary, fontSize = 13.sp)
            }

            list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无用户", color = style.textSecondary, fontSize = 13.sp)
            }

            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                // Keys are user ids, so each id must be unique within the list.
                itemsIndexed(list, key = { _, u -> u.id }) { idx, u ->
                    UserRow(u) { onUserClick(u.nickname, u.id) }
                    // A divider follows every row but the last, inset 62dp from the start.
                    if (idx != list.lastIndex) Hairline(Modifier.padding(start = 14.dp + 48.dp))
                }
            }
        }
    }
}
