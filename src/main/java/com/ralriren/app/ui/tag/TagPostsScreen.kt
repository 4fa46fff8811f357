/*
 * Shows the posts of one tag, fetched ten per page from the tags endpoint. All list state is
 * remembered with tagName as the key, so opening a different tag starts again from an empty first
 * page. loadPosts is the only loader. It runs for page 1 when the screen opens and on retry, and
 * for the next page when a scroll collector sees the end of the list. The body shows exactly one
 * of four views: the skeleton, an error, an empty notice, or the list. The list has a header with
 * the total count, the post rows, and a footer driven by the same loading flags.
 */
package com.ralriren.app.ui.tag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.EmptyState
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.SkeletonBox
import com.ralriren.app.ui.components.rememberSkeletonVisible
import com.ralriren.app.ui.theme.GlassStyle
import com.ralriren.app.ui.theme.LocalGlassStyle
import java.net.URLEncoder
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * 话题详情：按标签分页列出帖子（GET /tags/<name>）。
 */
@Composable
fun TagPostsScreen(
    tagName: String,
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (username: String, fallbackUserId: Int) -> Unit,
    onRequireLogin: (reason: String, onLoggedIn: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Every state holder here uses tagName as its key, so changing the tag drops the old posts,
    // page, flags and error.
    val posts = remember(tagName) { mutableStateOf<List<ApiPost>>(emptyList()) }
    val total = remember(tagName) { mutableIntStateOf(0) }
    // This holds the last page that loaded successfully. Only onSuccess moves it forward, so a
    // failed next-page load asks for the same page again on the next trigger.
    val page = remember(tagName) { mutableIntStateOf(1) }
    // It starts true, so the skeleton shows until the first page answers.
    val loading = remember(tagName) { mutableStateOf(true) }
    val loadingMore = remember(tagName) { mutableStateOf(false) }
    val endReached = remember(tagName) { mutableStateOf(false) }
    val error = remember(tagName) { mutableStateOf<String?>(null) }
    val skeletonVisible = rememberSkeletonVisible("tag:$tagName")

    // Page 1 replaces the list and later pages are appended to it. Only a page-1 failure sets the
    // error, so a failed later page leaves the shown posts as they were.
    suspend fun loadPosts(targetPage: Int) {
        runCatching {
            // URLEncoder does form encoding, so a space in the tag becomes "+" and characters such
            // as "#" or "/" are percent-encoded.
            val path = "/tags/${URLEncoder.encode(tagName, "UTF-8")}" +
                "?page=$targetPage&size=10"
            ApiClient.getObject(path)
        }.onSuccess { resp ->
            val rawList = resp.optJSONArray("list")
            // A missing "list" array gives zero items, and any item that fails parsePost is
            // dropped instead of failing the whole page.
            val list = (0 until (rawList?.length() ?: 0)).mapNotNull {
                runCatching { parsePost(rawList!!.getJSONObject(it)) }.getOrNull()
            }
            // 话题总帖子数优先取接口返回的 tag.count。
            total.intValue = resp.optJSONObject("tag")?.optInt("count") ?: list.size
            posts.value = if (targetPage == 1) list else posts.value + list
            page.intValue = targetPage
            // A short page ends paging; for example, 7 items on page 3 sets endReached. A last
            // page with exactly 10 items needs one more request that returns fewer.
            if (list.size < 10) endReached.value = true
            error.value = null
        }.onFailure { e ->
            if (targetPage == 1) error.value = e.message ?: "加载失败"
        }
        // Both flags are cleared after success and after failure alike, so neither the skeleton
        // nor the footer can stay stuck.
        loading.value = false
        loadingMore.value = false
    }

    // The initial load runs again whenever tagName changes.
    LaunchedEffect(tagName) { loadPosts(1) }

    // 滚动触底加载下一页。
    // Keyed on tagName too, so a new tag restarts the collector with that tag's states and loader.
    LaunchedEffect(listState, tagName) {
        // This gives the index of the last visible item, or 0 before layout. Index 0 is the
        // header, so post i sits at index i+1. With 10 posts, the filter passes from index 8
        // onward, which is the eighth post.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .filter { lastVisible ->
                posts.value.isNotEmpty() && lastVisible >= posts.value.size - 2
            }
            .collect {
                // This check skips a request during the first load, while another page is in
                // flight, or once the end is reached. loadingMore is set before the call so that
                // the footer shows it.
                if (!loading.value && !loadingMore.value && !endReached.value) {
                    loadingMore.value = true
                    loadPosts(page.intValue + 1)
                }
            }
    }

    Column(modifier = modifier.fillMaxSize()) {
        GlassTopBar("话题详情", onBack)
        when {
            // The skeleton stays while either the per-tag skeleton delay or the first load is
            // active.
            skeletonVisible || loading.value -> Column(
                modifier = Modifier
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                SkeletonBox(Modifier.fillMaxWidth().height(72.dp), RoundedCornerShape(14.dp))
                repeat(4) {
                    SkeletonBox(
                        Modifier.fillMaxWidth().height(96.dp),
                        RoundedCornerShape(12.dp),
                    )
                }
            }

            // The error view appears only when nothing is loaded yet. The retry sets loading back
            // to true to show the skeleton, clears the error, and reloads page 1 in the screen's
            // scope.
            error.value != null && posts.value.isEmpty() -> EmptyState(
                icon = AppIcons.Topic.bug,
                title = "没能加载这个话题",
                subtitle = error.value.orEmpty(),
                buttonText = "重试",
                onButton = {
                    loading.value = true
                    error.value = null
                    scope.launch { loadPosts(1) }
                },
            )

            // This branch is reached when a load succeeded but the tag has no posts.
            posts.value.isEmpty() -> EmptyState(
                icon = AppIcons.bookmark,
                title = "这个话题还没有帖子",
                subtitle = "发帖时带上 #$tagName，就会出现这里",
            )

            else -> {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 4.dp,
                        end = 16.dp,
                        bottom = 24.dp,
                    ),
                ) {
                    item {
                        TagHeader(tagName, total.intValue)
                    }
                    // Rows are keyed by post id, so their state follows each post as pages are
                    // appended.
                    itemsIndexed(posts.value, key = { _, post -> post.id }) { _, post ->
                        PostItem(
                            post = post,
                            onPostClick = onPostClick,
                            onUserClick = onUserClick,
                            onRequireLogin = onRequireLogin,
                            posts = posts,
                        )
                    }
                    item {
                        // The footer is the last item, after the header and the posts. The scroll
                        // threshold above already takes its index into account.
                        LoadMoreFooter(
                            style = style,
                            loadingMore = loadingMore,
                            endReached = endReached,
                        )
                    }
                }
            }
        }
    }
}

// 列表底部：加载下一页时显示提示，到底后显示"没有更多了"。
@Composable
private fun LoadMoreFooter(
    style: GlassStyle,
    loadingMore: MutableState<Boolean>,
    endReached: MutableState<Boolean>,
) {
    // When the list is neither loading nor at its end, the text is empty, so the footer keeps its
    // padding without showing a label.
    val text = if (loadingMore.value) "加载中…" else if (endReached.value) "没有更多了" else ""
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        Text(text, color = style.textSecondary, fontSize = 12.sp)
    }
}

/**
 * Draws the header row: a tinted circular "#" badge beside the tag name and the total count that
 * loadPosts stored.
 */
@Composable
private fun TagHeader(tagName: String, count: Int) {
    val style = LocalGlassStyle.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(style.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // The badge uses the accent color on a 14% alpha tint of that same color.
            Text("#", color = style.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                "#$tagName",
                color = style.textPrimary,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "$count 篇帖子",
                color = style.textSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
