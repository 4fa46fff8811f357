package com.ralriren.app.ui.tag

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.withLike
import com.ralriren.app.ui.components.Hairline
import com.ralriren.app.ui.components.PostRow
import kotlinx.coroutines.launch

/**
 * Draws one post, followed by a separator unless it is the last entry of posts. A like is sent
 * to the server, and its answer replaces the post's count and flag in posts.
 */
@Composable
internal fun PostItem(
    post: ApiPost,
    onPostClick: (Int) -> Unit,
    onUserClick: (String, Int) -> Unit,
    onRequireLogin: (String, () -> Unit) -> Unit,
    posts: MutableState<List<ApiPost>>,
) {
    val scope = rememberCoroutineScope()
    PostRow(
        post = post,
        onClick = { onPostClick(post.id) },
        onUserClick = { onUserClick(post.author, post.authorId) },
        onLike = {
            onRequireLogin("点赞需要先登录") {
                scope.launch {
                    runCatching { ApiClient.postObject("/posts/${post.id}/like") }.onSuccess { posts.value = posts.value.withLike(post.id, it) }
                }
            }
        },
        onComment = { onPostClick(post.id) },
    )
    // Separator between rows, omitted after the last post
    if (post.id != posts.value.lastOrNull()?.id) {
        Hairline(modifier = Modifier.padding(start = 44.dp))
    }
}
