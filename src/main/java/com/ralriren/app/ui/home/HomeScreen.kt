/*
 * Renders the home feed: a top bar that switches between a title with icon buttons and an inline
 * search field, and below it a crossfaded area showing a loading skeleton, a retry button, or a
 * lazy list of a banner carousel and posts. Posts are held in PostStore, which `fetch` fills page
 * by page and the screen reads through `PostStore.ordered()` on each composition. On entry,
 * banners and the first page of posts load in parallel. Further pages load when the trailing list
 * item is composed. Likes change PostStore at once, then `sendLike` either applies the server's
 * values or restores the earlier ones.
 */
package com.ralriren.app.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.api.ApiBanner
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.PostStore
import com.ralriren.app.ui.api.parseBanner
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.HomeFeedSkeleton
import com.ralriren.app.ui.components.PostRow
import com.ralriren.app.ui.theme.LocalGlassStyle

import org.json.JSONArray

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sent as the `size` query parameter and used to decide whether more pages exist; with total 45,
 * page 2 gives 40 < 45 so more remain, and page 3 gives 60 ≥ 45 so the list ends.
 */
private const val PAGE_SIZE = 20

/**
 * Hosts the feed; navigation goes through the callbacks, `unreadCount` only decides whether the
 * notification dot shows (above zero), and `onRequireLogin` receives a prompt text plus the action
 * to perform from `like`.
 */
@Composable
fun HomeScreen(
    onPostClick: (Int) -> Unit,
    onUserClick: (String, Int) -> Unit,
    onCreatePost: () -> Unit,
    onOpenNotifications: () -> Unit,
    onSearch: (String) -> Unit,
    onRequireLogin: (String, () -> Unit) -> Unit,
    unreadCount: Int,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // 骨架屏判定：进入首页且内存缓存为空（首次启动尚无帖子）
    var loading by remember { mutableStateOf(PostStore.ordered().isEmpty()) }
    // Guards `loadMore` so only one next-page request runs at a time.
    var loadingMore by remember { mutableStateOf(false) }
    // Starts true so the trailing loader item exists until a response reports `total`.
    var hasMore by remember { mutableStateOf(true) }
    // Last page successfully fetched; the trailing loader's effect is keyed on it.
    var page by remember { mutableIntStateOf(1) }
    var banners by remember { mutableStateOf(listOf<ApiBanner>()) }
    // Set only when a posts request fails; the retry view uses it only while there are no posts.
    var error by remember { mutableStateOf<String?>(null) }

    // Switches the top bar into search mode; submitting does not leave it, only cancel does, which
    // also clears `query`.
    var searchActive by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // 从缓存直接读帖子列表
    val posts = PostStore.ordered()

    // 拉取一页帖子写入缓存，并更新是否还有下一页与当前页码
    suspend fun fetch(pageNo: Int, append: Boolean) {
        // If this call throws, nothing below runs, so `hasMore` and `page` keep their previous
        // values.
        val json = ApiClient.getObject("/posts", mapOf("size" to "$PAGE_SIZE", "page" to pageNo.toString()))
        // A missing `list` is treated as an empty page rather than an error.
        val arr = json.optJSONArray("list") ?: JSONArray()
        // A missing `total` becomes 0, which makes `hasMore` false after this page.
        val total = json.optInt("total", 0)
        // Entries that fail to parse are dropped one by one, so a page may add fewer than
        // PAGE_SIZE posts while `hasMore` still counts full pages.
        val parsed = (0 until arr.length()).mapNotNull { runCatching { parsePost(arr.getJSONObject(it)) }.getOrNull() }
        // First-page loads pass `append = false` and next pages pass true; the store decides what
        // that means for existing posts.
        PostStore.seed(parsed, append)
        hasMore = pageNo * PAGE_SIZE < total
        page = pageNo
    }

    // Fetches `page + 1` in the screen's coroutine scope; it returns at once when a request is in
    // flight or the last page is known.
    fun loadMore() {
        if (loadingMore || !hasMore) return
        loadingMore = true
        scope.launch {
            // Errors are swallowed here; `page` stays unchanged, so the loader effect keyed on it
            // does not restart until that item is composed again.
            runCatching { fetch(page + 1, append = true) }
            // Reset on success and failure alike, reopening the guard.
            loadingMore = false
        }
    }

    // 首帧并行拉 banner 与帖子
    LaunchedEffect(Unit) {
        // Banners load on every entry; re-entering with a non-empty cache keeps PostStore's posts
        // and skips the posts request and the skeleton.
        val cached = PostStore.ordered().isNotEmpty()
        // With posts already cached there is no skeleton and no posts request, only a banner
        // refresh.
        loading = !cached
        error = null
        // `loadBanners` is used as a success/failure value of a JSON array; a failure leaves
        // `banners` as they were, with no error shown.
        val bannersJob = async { loadBanners() }
        // Wrapped in `runCatching` so a failed request comes back as a value instead of cancelling
        // this effect and the banner job.
        val postsJob = async { runCatching { if (!cached) fetch(1, append = false) } }
        // 骨架屏至少展示 260ms
        if (!cached) delay(260)
        // Banner entries that fail to parse are dropped individually.
        bannersJob.await().onSuccess { arr ->
            banners = (0 until arr.length()).mapNotNull { runCatching { parseBanner(arr.getJSONObject(it)) }.getOrNull() }
        }
        // Only the posts request can set `error`.
        postsJob.await().onFailure { error = "加载失败，请检查网络" }
        // Cleared after both jobs, so the list never appears before the first page has landed.
        loading = false
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Submitting trims the query, and an empty result still navigates to search.
        HomeTopBar(
            searchActive = searchActive,
            query = query,
            unreadCount = unreadCount,
            onQueryChange = { query = it },
            onActivate = { searchActive = true },
            onCancel = { searchActive = false; query = "" },
            onSubmit = {
                val q = query.trim()
                // A blank query opens Search on its suggestions (history, hot tags). Focus is
                // cleared before navigating so the keyboard is dismissed.
                focusManager.clearFocus()
                onSearch(q)
            },
            onCreatePost = onCreatePost,
            onOpenNotifications = onOpenNotifications,
        )

        // Only `loading` is the animated target, so moving from the skeleton to either the retry
        // view or the list fades, but switching between those two does not.
        AnimatedContent(
            targetState = loading,
            transitionSpec = {
                fadeIn(tween(220)) togetherWith fadeOut(tween(120))
            },
            label = "home-load",
        ) { isLoading ->
            if (isLoading) {
                // 首次启动的骨架屏
                HomeFeedSkeleton()
            } else if (error != null && posts.isEmpty()) {
                // Shown only when the load failed and the cache is empty; with cached posts and an
                // error, the list is shown instead.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "重试",
                        color = style.accent,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Retry resets paging to page 1 and shows the skeleton again, with
                                // no minimum display time this time.
                                scope.launch {
                                    loading = true; error = null; hasMore = true; page = 1
                                    runCatching { fetch(1, append = false) }
                                        .onFailure { error = "加载失败，请检查网络" }
                                    loading = false
                                }
                            }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }
            } else {
                // The 124 dp bottom padding lets the last rows scroll clear of whatever sits above
                // the list's bottom edge.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 124.dp),
                ) {
                    // One first item whether or not banners have come: banners arriving after the
                    // cached posts push those down instead of landing above the first row shown.
                    item {
                        if (banners.isNotEmpty()) Column { BannerCarousel(banners); Spacer(Modifier.height(12.dp)) }
                    }
                    // Keys are post ids, so ids in the cache must be unique, as LazyColumn rejects
                    // duplicate keys.
                    itemsIndexed(posts, key = { _, it -> it.id }) { _, post ->
                        PostRow(
                            post = post,
                            onClick = OpenPostClick(onPostClick, post),
                            onUserClick = OpenAuthorClick(onUserClick, post),
                            onLike = LikeClick(post, onRequireLogin, scope),
                            onComment = OpenPostButtonClick(onPostClick, post),
                        )
                    }
                    // When this item is composed, its effect runs `loadMore`; each new `page`
                    // restarts it, so pages keep loading while the end of the list stays on
                    // screen.
                    if (hasMore) {
                        item {
                            // 列表滑到底部时加载下一页
                            LaunchedEffect(page) { loadMore() }
                        }
                    } else {
                        // Shown once the server reports no more pages; an empty feed reads as no
                        // posts rather than end of list.
                        item {
                            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                                Text(if (posts.isEmpty()) "暂无帖子" else "没有更多了", color = style.textSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps the toggle in `onRequireLogin`, so the update runs only when that callback invokes the
 * action.
 */
internal fun like(onRequireLogin: (String, () -> Unit) -> Unit, scope: CoroutineScope, post: ApiPost) {
    onRequireLogin("点赞需要先登录") {
        // The new state comes from the post captured when the list item was composed. Count
        // and flag change locally before the request; sendLike restores them if it fails.
        val active = !post.liked
        // Flips the flag and moves the count by one in the same direction, for example 5 unliked
        // becomes 6 liked.
        PostStore.update(post.id) { it.copy(likes = it.likes + if (active) 1 else -1, liked = active) }
        // `post` is passed twice: `copy` in the store left this instance unchanged, so it still
        // holds the values from before the toggle and serves as the rollback snapshot.
        scope.launch { sendLike(post, active, post) }
    }
}

/**
 * Posts to the like endpoint for both liking and unliking; the server's reply or the `before`
 * snapshot decides the final state in PostStore.
 */
private suspend fun sendLike(post: ApiPost, nextLiked: Boolean, before: ApiPost) {
    runCatching {
        // Returns the server's JSON object, which holds the new like state.
        ApiClient.postObject("/posts/${post.id}/like")
    }.onSuccess { actual ->
        PostStore.update(post.id) {
            // Server values win; fields missing from the reply keep the current count and the
            // locally chosen flag.
            it.copy(
                likes = actual.optInt("likes", it.likes),
                liked = actual.optBoolean("liked", nextLiked)
            )
        }
    }.onFailure {
        // A cancelled request may still have reached the server, so the change stays and the
        // cancellation passes on.
        if (it is CancellationException) throw it
        // Roll back to the state from before the optimistic update
        PostStore.update(before.id) { it.copy(likes = before.likes, liked = before.liked) }
    }
}

/**
 * Has two layouts chosen by `searchActive`; all state lives in HomeScreen and changes only through
 * the callbacks.
 */
@Composable
private fun HomeTopBar(
    searchActive: Boolean,
    query: String,
    unreadCount: Int,
    onQueryChange: (String) -> Unit,
    onActivate: () -> Unit,
    onCancel: () -> Unit,
    onSubmit: () -> Unit,
    onCreatePost: () -> Unit,
    onOpenNotifications: () -> Unit,
) {
    val style = LocalGlassStyle.current
    // 顶部留出状态栏高度，内容落在其下方
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Start padding shrinks to 16 dp in search mode so the search box sits closer to the edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (searchActive) 16.dp else 20.dp, top = statusTop + 8.dp, end = 12.dp, bottom = 6.dp)
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (searchActive) {
            Row(
                Modifier
                    .weight(1f)
                    .height(38.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(style.cardBackground)
                    .padding(horizontal = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Search, null, Modifier.size(17.dp), tint = style.textSecondary)
                Spacer(Modifier.width(8.dp))
                // The IME Search action calls the same `onSubmit` as the search button.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = style.textPrimary, fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (query.isEmpty()) Text("搜索帖子、板块、用户", color = style.textSecondary, fontSize = 14.sp)
                        else inner()
                    },
                )
                // Clearing empties the text but stays in search mode.
                if (query.isNotEmpty()) {
                    Icon(
                        Icons.Filled.Close,
                        "清空",
                        Modifier.size(16.dp).clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onQueryChange("") },
                        tint = style.textSecondary,
                    )
                }
            }
            Spacer(Modifier.width(4.dp))
            // Uses the same `onSubmit` as the IME action, so both paths clear focus and navigate.
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onSubmit)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("搜索", color = style.accent, fontSize = 14.sp)
            }
            // Leaves search mode through `onCancel`, which also empties the query.
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onCancel)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text("取消", color = style.textSecondary, fontSize = 13.sp)
            }
        } else {
            Text("听澜里", color = style.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            // 顶栏内嵌：搜索 / 发帖 / 通知三个图标
            HeaderIcon(Icons.Filled.Search, "搜索", onActivate)
            HeaderIcon(AppIcons.Topic.flash, "发布", onCreatePost)
            // Only whether `unreadCount` is above zero matters, since HeaderIcon draws a dot, not
            // a number.
            HeaderIcon(Icons.Filled.Notifications, "通知", onOpenNotifications, badgeCount = unreadCount)
        }
    }
}

/**
 * A 40 dp circular tap target with a 21 dp icon; any `badgeCount` above zero adds an 8 dp dot near
 * the top-end corner.
 */
@Composable
private fun HeaderIcon(vector: ImageVector, label: String, onClick: () -> Unit, badgeCount: Int = 0) {
    val style = LocalGlassStyle.current
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, label, Modifier.size(21.dp), tint = style.textPrimary)
        if (badgeCount > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 7.dp, end = 7.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(style.likeColor),
            )
        }
    }
}

/**
 * HomeScreen calls this only with a non-empty list, which the auto-advance loop below needs for
 * its modulo.
 */
@Composable
internal fun BannerCarousel(banners: List<ApiBanner>, modifier: Modifier = Modifier) {
    // Page count is read through a lambda, so it follows the current size of `banners`.
    val pagerState = rememberPagerState(pageCount = { banners.size })

    Box(modifier.fillMaxWidth().height(118.dp)) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            pageSpacing = 12.dp,
        ) { page ->
            val item = banners[page]
            // Each colour string that `parseColor` rejects becomes the fallback blue instead of
            // failing the page.
            val colors = item.colors.map { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrElse { Color(0xFF3B6FFF) } }
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(if (colors.size >= 2) colors else colors + Color(0xFF3B6FFF))),
            ) {
                // Darkens the lower part of the banner under the white text.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.35f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.38f))))
                // The 68 dp end padding keeps the text clear of the page indicators at the
                // bottom-end.
                Column(Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 68.dp, bottom = 14.dp)) {
                    Text(item.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text(item.subtitle, color = Color.White.copy(alpha = 0.78f), fontSize = 11.5.sp, maxLines = 1)
                }
            }
        }
        Row(
            Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One indicator per banner; the current page is drawn wider and opaque.
            repeat(banners.size) { index ->
                val selected = index == pagerState.currentPage
                Box(
                    Modifier
                        .height(4.dp)
                        .width(if (selected) 14.dp else 4.dp)
                        .clip(CircleShape)
                        .background(if (selected) Color.White else Color.White.copy(alpha = 0.45f)),
                )
            }
        }
    }

    // 自动轮播：4.2 秒切一张，到末张回到首张
    LaunchedEffect(pagerState) {
        // Runs until the composable leaves composition; `animateScrollToPage` suspends until the
        // scroll ends, so each wait starts after the previous animation.
        while (true) {
            delay(4_200)
            // Reads the current page at each tick, so a manual swipe shifts the sequence; with 3
            // banners, page 2 wraps to (2 + 1) % 3 = 0.
            val next = (pagerState.currentPage + 1) % banners.size
            pagerState.animateScrollToPage(next)
        }
    }
}
