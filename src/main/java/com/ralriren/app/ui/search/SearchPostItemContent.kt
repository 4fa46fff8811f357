package com.ralriren.app.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.components.Hairline
import com.ralriren.app.ui.components.PostRow

internal class SearchPostItemContent(
    private val items: List<ApiPost>,
    private val onPostClick: (ApiPost) -> Unit,
    private val onUserClick: (String, String) -> Unit,
    private val onRequireLogin: (String?, String?) -> Unit,
    private val posts: MutableState<List<ApiPost>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Opening the lightbox goes through onPostClick, the same as tapping the row. A login
            // request always passes null for both arguments. Each lambda is remembered against its
            // inputs.
            PostRow(
                post = post,
                onClick = remember(onPostClick, post) { { onPostClick(post) } },
                onUserClick = remember(onUserClick, post) {
                    { onUserClick(post.author.id, post.author.username) }
                },
                onRequireLogin = remember(onRequireLogin) { { onRequireLogin(null, null) } },
                onLightboxOpen = remember(onPostClick, post) { { onPostClick(post) } },
            )
        }
        // Every post except the one at the last index of posts.value gets a divider. Its 16 dp end
        // inset matches the row's horizontal padding.
        if (index != posts.value.lastIndex) {
            Hairline(modifier = Modifier.padding(start = 60.dp, end = 16.dp))
        }
    }
}
