/*
 * Renders one post row of a lazy list by index, sending taps to the caller's callbacks and sending
 * likes to the server. The row reads its post from items, but a successful like writes into the
 * shared posts state, which the caller owns. Login gating is left entirely to onRequireLogin.
 */
package com.ralriren.app.ui.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.withLike
import com.ralriren.app.ui.components.Hairline
import com.ralriren.app.ui.components.PostRow
import kotlinx.coroutines.launch

internal class FavoriteItemContent(
    private val items: List<ApiPost>,
    private val onPostClick: (Int) -> Unit,
    private val onUserClick: (String, Int) -> Unit,
    private val onRequireLogin: (String, () -> Unit) -> Unit,
    private val posts: MutableState<List<ApiPost>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // The scope belongs to this row's composition, so a like request still running when the
        // row leaves composition is cancelled.
        val likeScope = rememberCoroutineScope()
        PostRow(
            post = item,
            onClick = { onPostClick(item.id) },
            onUserClick = { onUserClick(item.author, item.authorId) },
            onLike = {
                onRequireLogin("点赞需要先登录") {
                    // Runs only once onRequireLogin calls the action. The server toggles the like,
                    // and its answer replaces the post's count and flag in the screen's list.
                    likeScope.launch {
                        // A failed request is swallowed by runCatching and leaves posts untouched;
                        // only success passes the id and response to withLike.
                        runCatching { ApiClient.postObject("/posts/${item.id}/like") }.onSuccess { posts.value = posts.value.withLike(item.id, it) }
                    }
                }
            },
            onComment = { onPostClick(item.id) }
        )
        // Separator after every row except the last one
        if (index != posts.value.lastIndex) Hairline(modifier = Modifier.padding(start = 44.dp))
    }
}
