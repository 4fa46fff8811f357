/*
 * Shows one post and its comments. The post is read from PostStore when composing, and the like,
 * follow, favorite and vote actions write their results into PostStore rather than into local
 * copies. Comments live in local state and are fetched again when the sort tab changes. load()
 * starts the post refresh and the comment fetch as separate coroutines. Until PostStore has the
 * post, the page shows a skeleton, or an error with retry if the refresh failed. The toast is one
 * nullable string that any action can set and that clears itself after two seconds.
 */
package com.ralriren.app.ui.post

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiComment
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.api.PostStore
import com.ralriren.app.ui.api.parseComment
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.components.CommentRow
import com.ralriren.app.ui.components.ErrorState
import com.ralriren.app.ui.components.GlassIconButton
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.PostDetailSkeleton
import com.ralriren.app.ui.components.SegmentedControl
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 帖子详情：帖子从 PostStore 读（进入时 GET /posts/{id} 刷新进去，各操作也都经 PostStore 更新），
 * 评论另取，可切「最热 / 最新」。评论框在点评论按钮后出现；自己的帖子在顶栏多一个编辑入口。
 */
@Composable
fun PostDetailScreen(
    postId: Int,
    session: AppSession,
    onBack: () -> Unit,
    onUserClick: (String, Int) -> Unit,
    onTagClick: (String) -> Unit,
    onEdit: (Int) -> Unit,
    onRequireLogin: (String, () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val toast = remember { mutableStateOf<String?>(null) }
    // Whether the comment box is open. The composer shows only while a post is available.
    val composing = remember { mutableStateOf(false) }
    // Set when a favorite succeeds; there is no folder picker to open yet.
    val showFolderPicker = remember { mutableStateOf(false) }
    // The draft survives closing the composer, because closing only resets composing.
    val draft = remember { mutableStateOf("") }
    // 0 = 最热 (sort=hot), 1 = 最新 (sort=new)
    val commentTab = remember { mutableIntStateOf(0) }
    // Starts empty, so the no-comments hint shows until the first load succeeds.
    val comments = remember { mutableStateOf<List<ApiComment>>(emptyList()) }
    // Only visible when there is no post to show. With a cached post, a failed refresh leaves the
    // post on screen and this message hidden.
    var error by remember { mutableStateOf<String?>(null) }
    // A post already in the store (e.g. from the feed) shows at once while the fresh copy loads.
    val post = PostStore.get(postId)

    // The old error is cleared first, so a retry without a cached post shows the skeleton while
    // loading. The post and the comments load independently, and only the post's failure is
    // surfaced.
    fun load() {
        error = null
        scope.launch { runCatching { loadPost(postId) }.onFailure { error = it.message ?: "加载失败" } }
        loadComments(scope, postId, commentTab, comments)
    }
    // Keyed on postId, so a different post reloads while recomposing the same post does not.
    LaunchedEffect(postId) { load() }
    // Keyed on the message, so a new toast restarts the 2 s timer.
    toast.value?.let { LaunchedEffect(it) { delay(2000); toast.value = null } }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The edit button shows only for the author: the loaded post's authorId must equal the
            // signed-in user's id.
            GlassTopBar("帖子详情", onBack, trailing = {
                if (post != null && post.authorId == session.user?.id) {
                    GlassIconButton(icon = Icons.Filled.Edit, onClick = { onEdit(postId) }, contentDescription = "编辑")
                }
            })
            // Branch order matters here. A post in the store wins over an error, so a failed
            // refresh of a cached post keeps showing it.
            when {
                post != null -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                    item {
                        PostDetailItem(
                            post, style, post, onRequireLogin, postId, scope, toast, onTagClick, onUserClick,
                            context, composing, showFolderPicker,
                        )
                    }
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("评论 ${post.comments}", color = style.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            // Switching tabs reloads at once. The old list stays visible until the
                            // new one arrives, and stays for good if the load fails.
                            SegmentedControl(listOf("最热", "最新"), commentTab.intValue, {
                                commentTab.intValue = it
                                loadComments(scope, postId, commentTab, comments)
                            })
                        }
                    }
                    // With no comments, a hint row appears in place of the list.
                    if (comments.value.isEmpty()) item {
                        Text(
                            "还没有评论，来说两句吧", color = style.textSecondary, fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
                        )
                    }
                    // Keyed by comment id, so each row keeps its own state when the list is
                    // reloaded or reordered.
                    items(comments.value, key = { it.id }) { c ->
                        CommentRow(c, onLike = {
                            onRequireLogin("点赞需要先登录") {
                                // Shown at once; postDetailLikeComment puts in the server's count,
                                // or this comment as it was on failure.
                                val next = !c.liked
                                // The optimistic change flips liked and moves likes by one.
                                // Example: 5 likes and not liked becomes 6 and liked; a second tap
                                // brings it back to 5.
                                comments.value = comments.value.map {
                                    if (it.id == c.id) it.copy(liked = next, likes = it.likes + if (next) 1 else -1) else it
                                }
                                scope.launch { postDetailLikeComment(c, comments, next) }
                            }
                        }, modifier = Modifier.padding(horizontal = 20.dp))
                    }
                }
                error != null -> ErrorState(error!!) { load() }
                else -> PostDetailSkeleton()
            }
            // The composer comes after the list in the column, so the weighted list shrinks to
            // make room instead of being covered.
            if (post != null && composing.value) {
                CommentComposer(draft, onClose = { composing.value = false }) {
                    // A blank or whitespace-only draft sends nothing and does not ask for login.
                    val text = draft.value.trim()
                    if (text.isNotEmpty()) onRequireLogin("评论需要先登录") {
                        scope.launch { postDetailSendComment(postId, text, draft, composing, scope, commentTab, comments, toast) }
                    }
                }
            }
        }
        // Drawn last in the outer Box, so the toast floats above both the list and the composer,
        // 96 dp from the bottom.
        toast.value?.let {
            Text(
                it, color = Color.White, fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 16.dp, vertical = 9.dp)
            )
        }
    }
}

// ───────── 底部评论框：输入 + 发送 + 收起 ─────────
@Composable
private fun CommentComposer(draft: MutableState<String>, onClose: () -> Unit, onSend: () -> Unit) {
    val style = LocalGlassStyle.current
    val fieldShape = RoundedCornerShape(18.dp)
    // navigationBarsPadding and imePadding keep the row above the system navigation bar and the
    // keyboard.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(style.cardBackground)
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field reads and writes draft, the same state that the send handler trims.
        BasicTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            textStyle = TextStyle(color = style.textPrimary, fontSize = 14.sp),
            modifier = Modifier
                .weight(1f)
                .clip(fieldShape)
                .background(style.cardBackground)
                .border(1.dp, style.cardBorder, fieldShape)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            decorationBox = { inner ->
                Box {
                    // The placeholder shows only for an empty draft. inner() is always drawn, so
                    // the cursor still appears.
                    if (draft.value.isEmpty()) Text("写下你的评论…", color = style.textSecondary.copy(alpha = 0.7f), fontSize = 14.sp)
                    inner()
                }
            }
        )
        Spacer(Modifier.width(8.dp))
        // Send does not check the draft itself; the caller's onSend ignores blank text.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(style.accent)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onSend)
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Text("发送", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(4.dp))
        // The 30 dp circle gives the 16 dp close icon a larger tap area.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.Close, "收起", Modifier.size(16.dp), tint = style.textSecondary)
        }
    }
}

/** GET /posts/{id} into PostStore; failures propagate to the caller. */
internal suspend fun loadPost(postId: Int) {
    // The parsed post goes into PostStore through upsert. Request and parse errors are thrown to
    // the caller, and load() turns them into the error message.
    PostStore.upsert(parsePost(ApiClient.getObject("/posts/$postId")))
}

/**
 * Loads the comments for the selected tab (0 = hot, 1 = new) in scope. A failed load keeps the
 * list as it was.
 */
internal fun loadComments(
    scope: CoroutineScope,
    postId: Int,
    commentTab: MutableIntState,
    comments: MutableState<List<ApiComment>>,
) {
    // The tab is read when the coroutine runs, not when loadComments is called.
    scope.launch {
        // Example: tab 1 for post 7 requests /posts/7/comments?sort=new.
        val sort = if (commentTab.intValue == 0) "hot" else "new"
        // Only a successful load replaces the list. Comments are parsed in the array's order, so
        // the list keeps the server's order.
        runCatching { ApiClient.getArray("/posts/$postId/comments?sort=$sort") }
            .onSuccess { a -> comments.value = List(a.length()) { parseComment(a.getJSONObject(it)) } }
    }
}
