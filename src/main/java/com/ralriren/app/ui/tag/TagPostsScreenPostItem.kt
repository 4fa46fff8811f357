package com.ralriren.app.ui.tag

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

/**
 * Draws the post at index from items, followed by a separator unless it is the last entry of
 * posts.
 */
class TagPostsScreenPostItem(
    private val items: List<ApiPost>,
    private val onPostClick: (ApiPost) -> Unit,
    private val onUserClick: (String, String?) -> Unit,
    private val onRequireLogin: (CheckRequired, String) -> Unit,
    private val posts: MutableState<List<ApiPost>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        PostRow(
            post = post,
            onClick = remember(onPostClick, post) {
                TagPostsPostClickAction(onPostClick, post)
            },
            onClickUser = remember(onUserClick, post) {
                TagPostsUserClickAction(onUserClick, post)
            },
            onRequireLogin = remember(onRequireLogin, post) {
                TagPostsRequireLoginAction(onRequireLogin, post)
            },
            onCommentClick = remember(onPostClick, post) {
                TagPostsPostClickAction(onPostClick, post)
            },
        )
        // Separator between rows, omitted after the last post
        if (index != posts.value.lastIndex) {
            Hairline(modifier = Modifier.padding(start = 44.dp))
        }
    }
}
