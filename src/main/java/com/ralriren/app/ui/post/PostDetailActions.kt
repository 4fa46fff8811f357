package com.ralriren.app.ui.post

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.PostStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Like (default) or, with follow = true, follow the author. The post is read through currentPost
 * when the click runs. A like takes the server's count and state; a follow flips authorFollowed in
 * PostStore once the request succeeds. Failures only show their message.
 */
internal class LikeOrFollowAction(
    private val onRequireLogin: (String, () -> Unit) -> Unit,
    private val postId: Int,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val currentPost: () -> ApiPost,
    private val follow: Boolean = false,
) : () -> Unit {
    override fun invoke() = onRequireLogin(if (follow) "关注需要先登录" else "点赞需要先登录") {
        val p = currentPost()
        scope.launch {
            runCatching {
                if (follow) {
                    postDetailFollowAuthor(p)
                    PostStore.update(postId) { it.copy(authorFollowed = !p.authorFollowed) }
                    toast.value = if (p.authorFollowed) "已取消关注" else "已关注"
                } else {
                    postDetailLikePost(postId, !p.liked)
                }
            }.onFailure { toast.value = it.message ?: "操作失败" }
        }
    }
}

/**
 * Toggles the favorite. After a successful favorite (not an unfavorite) onFavorited runs.
 */
internal class BookmarkAction(
    private val post: ApiPost,
    private val toast: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onRequireLogin: (String, () -> Unit) -> Unit,
    private val postId: Int,
    private val onFavorited: () -> Unit,
) : () -> Unit {
    override fun invoke() = onRequireLogin("收藏需要先登录") {
        scope.launch {
            runCatching { postDetailFavorite(postId) }
                .onSuccess {
                    PostStore.update(postId) { it.copy(favorited = !post.favorited) }
                    toast.value = if (post.favorited) "已取消收藏" else "已收藏"
                    if (!post.favorited) onFavorited()
                }
                .onFailure { toast.value = it.message ?: "收藏失败" }
        }
    }
}

/**
 * Opens the system share sheet with the post's title, content and link. scope and postId are not
 * used: sharing needs no request, and the server keeps no share count.
 */
internal class ShareAction(
    private val post: ApiPost,
    private val context: Context,
    scope: CoroutineScope,
    postId: Int,
) : () -> Unit {
    override fun invoke() {
        val text = listOf(post.title, post.content, post.link).filter { it.isNotBlank() }.joinToString("\n")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, "分享到"))
    }
}

/**
 * Votes for the option at index optionIndex. The option is marked as voted in PostStore at once,
 * so the result bars show; postDetailVote then puts in the server's poll, or the old one on
 * failure.
 */
internal fun votePost(
    optionIndex: Int,
    p: ApiPost,
    scope: CoroutineScope,
    toast: MutableState<String?>,
    onRequireLogin: (String, () -> Unit) -> Unit,
) {
    val old = p.poll ?: return
    val option = old.options.getOrNull(optionIndex) ?: return
    onRequireLogin("投票需要先登录") {
        PostStore.update(p.id) { it.copy(poll = old.copy(voted = listOf(option.id))) }
        scope.launch { postDetailVote(p, listOf(option.id), old, toast) }
    }
}
