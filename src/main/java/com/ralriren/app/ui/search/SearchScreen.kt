/*
 * Renders a search page: a text field whose submitted text becomes the active query, suggestions
 * shown before any search, and a result list once one has run. Typing only changes input; doSearch
 * copies a trimmed, non-empty value into query and records it in SearchHistory. The LaunchedEffect
 * keyed on query then calls /search and fills users and posts. Hot tags are fetched once from
 * /tags. UserRow draws one user line for the results, and FlowRowCompat lays history and tag chips
 * out in equal-width rows of three.
 */
package com.ralriren.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiBriefUser
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.api.parseBriefUser
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.api.parseTag
import com.ralriren.app.ui.api.withLike
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.Avatar
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.LevelBadge
import com.ralriren.app.ui.components.PostRow
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Navigation and login gating are left to the caller through callbacks. onRequireLogin receives a
 * message and the action to run, so whether the like request is sent depends on the caller.
 */
@Composable
fun SearchScreen(
    initialQuery: String,
    session: AppSession,
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (String, Int) -> Unit,
    onRequireLogin: (String, () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // input is what the field shows and query is what was last searched. Editing or clearing the
    // field leaves the current results in place until doSearch runs again.
    var input by remember { mutableStateOf(initialQuery) }
    // query stays empty until doSearch runs; a non-blank initialQuery is searched on entry below.
    var query by remember { mutableStateOf("") }

    val context = LocalContext.current
    // History is read from storage once, on first composition. Afterwards it is replaced only by
    // the lists that SearchHistory.push returns, or by an empty list when cleared.
    var history by remember { mutableStateOf(SearchHistory.load(context)) }
    var hotTags by remember { mutableStateOf(listOf<String>()) }
    var users by remember { mutableStateOf(listOf<ApiBriefUser>()) }
    var posts by remember { mutableStateOf(listOf<ApiPost>()) }
    var loading by remember { mutableStateOf(false) }

    // 加载热门话题
    LaunchedEffect(Unit) {
        // Any failure of the request makes arr null. hotTags then stays empty and the hot topics
        // section is not drawn.
        val arr = runCatching { ApiClient.getArray("/tags") }.getOrNull()
        if (arr != null) {
            // Each tag is parsed on its own. A malformed entry is dropped instead of discarding
            // the whole list.
            hotTags = (0 until arr.length()).mapNotNull {
                runCatching { parseTag(arr.getJSONObject(it)).name }.getOrNull()
            }
        }
    }

    // 执行搜索
    LaunchedEffect(query) {
        // Skips the first run, when query still holds its initial empty value, so nothing is
        // requested before a real search.
        if (query.isBlank()) return@LaunchedEffect
        loading = true
        // The effect restarts whenever query changes, and delay is cancellable. If a new query
        // arrives within 120 ms, the older run stops here before any request is made.
        delay(120)
        // A failed request gives null. The previous users and posts then stay on screen, and
        // loading is still reset below.
        val obj = runCatching {
            ApiClient.getObject("/search", mapOf("q" to query))
        }.getOrNull()
        if (obj != null) {
            // A response without a users array yields an empty list rather than keeping the old
            // users. Entries that fail to parse are skipped.
            users = obj.optJSONArray("users")?.let { arr ->
                (0 until arr.length()).mapNotNull { runCatching { parseBriefUser(arr.getJSONObject(it)) }.getOrNull() }
            } ?: emptyList()
            posts = obj.optJSONArray("posts")?.let { arr ->
                (0 until arr.length()).mapNotNull { runCatching { parsePost(arr.getJSONObject(it)) }.getOrNull() }
            } ?: emptyList()
        }
        // A run cancelled by a newer query never reaches this line. The newer run set loading to
        // true itself, so the flag stays consistent.
        loading = false
    }

    // Trims the text first, so "  cat " searches for "cat", and whitespace-only input does
    // nothing. Submitting the same term again leaves query unchanged, so the effect does not
    // refetch, but the term is still pushed to history.
    fun doSearch(s: String) {
        val k = s.trim()
        if (k.isEmpty()) return
        // Clearing focus dismisses the keyboard once a search is submitted from the field, a chip
        // or the button.
        focus.clearFocus()
        query = k
        history = SearchHistory.push(context, k)
    }
    // Runs once on entry. A blank initialQuery is ignored by doSearch, so the suggestions view is
    // shown.
    LaunchedEffect(Unit) { doSearch(initialQuery) }

    Column(modifier.fillMaxSize()) {
        GlassTopBar("搜索", onBack)

        // 搜索框
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(style.cardBackground)
                .border(1.dp, style.cardBorder, RoundedCornerShape(11.dp))
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, Modifier.size(17.dp), style.textSecondary)
            Spacer(Modifier.width(8.dp))
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = style.textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { doSearch(input) }),
                singleLine = true,
                decorationBox = { inner ->
                    if (input.isEmpty()) Text("搜索用户 / 帖子 / 话题", color = style.textSecondary, fontSize = 14.sp)
                    inner()
                },
            )
            // The clear icon only resets input. query, and therefore the results, are left as they
            // are.
            if (input.isNotEmpty()) {
                val clearSource = remember { MutableInteractionSource() }
                Icon(Icons.Filled.Close, "清空",
                    Modifier.size(15.dp).clickable(interactionSource = clearSource, indication = null) { input = "" },
                    style.textSecondary)
                Spacer(Modifier.width(10.dp))
            }
            // indication = null removes the press ripple from the text button. The interaction
            // source is remembered so it survives recomposition.
            val searchSource = remember { MutableInteractionSource() }
            Text("搜索",
                modifier = Modifier.clickable(interactionSource = searchSource, indication = null) { doSearch(input) },
                color = style.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }

        // query is only assigned non-empty trimmed text. Once a search has run, the suggestions
        // view does not come back on this screen.
        if (query.isBlank()) {
            // 搜索建议
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp)) {
                if (history.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("搜索历史", Modifier.weight(1f), color = style.textPrimary,
                            fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                        val clearHistorySource = remember { MutableInteractionSource() }
                        Text("清空",
                            modifier = Modifier.clickable(interactionSource = clearHistorySource, indication = null) {
                                // The stored history and the in-memory list are both cleared, so
                                // the section disappears immediately.
                                SearchHistory.clear(context); history = emptyList()
                            },
                            color = style.textSecondary, fontSize = 11.5.sp)
                    }
                    Spacer(Modifier.height(9.dp))
                    // Tapping a chip also writes it into input, so the field shows the term being
                    // searched.
                    FlowRowCompat(history) { input = it; doSearch(it) }
                    Spacer(Modifier.height(20.dp))
                }
                if (hotTags.isNotEmpty()) {
                    Text("热门话题", color = style.textPrimary, fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(9.dp))
                    FlowRowCompat(hotTags) { input = it; doSearch(it) }
                }
                // The placeholder appears only when there is no history and no tag fetch
                // succeeded.
                if (history.isEmpty() && hotTags.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("输入关键词开始搜索", color = style.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        } else {
            // 搜索结果
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                if (users.isNotEmpty()) {
                    item {
                        Text("用户", color = style.textPrimary, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 4.dp))
                    }
                    // Keys carry a u or p prefix because users and posts share one LazyColumn. A
                    // user and a post that both have id 5 get the distinct keys "u5" and "p5".
                    itemsIndexed(users, key = { _, u -> "u${u.id}" }) { idx, u ->
                        UserRow(u, onClick = { onUserClick(u.nickname, u.id) })
                        // Dividers go only between users, not after the last one. With three
                        // users, rows 0 and 1 get a divider.
                        if (idx < users.lastIndex) Divider(color = style.cardBorder,
                            modifier = Modifier.padding(horizontal = 20.dp))
                    }
                }
                if (posts.isNotEmpty()) {
                    item {
                        Text("帖子", color = style.textPrimary, fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 4.dp))
                    }
                    itemsIndexed(posts, key = { _, p -> "p${p.id}" }) { _, p ->
                        PostRow(p,
                            onClick = { onPostClick(p.id) },
                            onUserClick = { onUserClick(p.author, p.authorId) },
                            onLike = { onRequireLogin("点赞需要登录") { scope.launch { runCatching { ApiClient.postObject("/posts/${p.id}/like") }.onSuccess { posts = posts.withLike(p.id, it) } } } },
                            onComment = { onPostClick(p.id) },
                            modifier = Modifier.padding(horizontal = 20.dp),
                        )
                    }
                }
                // The not-found message is held back while loading, so it does not flash before
                // the first response arrives.
                if (!loading && users.isEmpty() && posts.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(60.dp), contentAlignment = Alignment.Center) {
                            Text("没有找到「$query」相关的内容", color = style.textSecondary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * trailing is an optional slot drawn after the text column. Because the text column takes weight
 * 1f, the slot is pushed to the right edge.
 */
@Composable
fun UserRow(user: ApiBriefUser, trailing: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    val style = LocalGlassStyle.current
    // indication = null makes the whole row tappable without a ripple.
    val src = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.nickname, 38.dp, avatarUrl = user.avatar)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(user.nickname, color = style.textPrimary, fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold)
                // The verified mark appears only for verified users. The level badge follows in
                // either case.
                if (user.verified) {
                    Spacer(Modifier.width(4.dp))
                    Icon(AppIcons.verified, null, Modifier.size(13.dp), style.accent)
                }
                Spacer(Modifier.width(5.dp))
                LevelBadge(user.level)
            }
            // Blank bios are skipped entirely, including the spacer. Longer bios are cut to one
            // line with an ellipsis.
            if (user.bio.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(user.bio, color = style.textSecondary, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        trailing?.invoke()
    }
}

/**
 * Stands in for a flow layout with a fixed three columns. Each chip takes weight 1f in its row, so
 * every column is a third of the row width minus gaps. For five items, chunked(3) gives rows of
 * three and two, and the second row gets one weighted spacer so its chips keep the same width as
 * those above.
 */
@Composable
private fun FlowRowCompat(list: List<String>, onClick: (String) -> Unit) {
    val style = LocalGlassStyle.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.chunked(3).forEach { chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                chunk.forEach { text ->
                    val src = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier.weight(1f)
                            .clip(CircleShape)
                            .background(style.cardBackground)
                            .border(1.dp, style.cardBorder, CircleShape)
                            .clickable(interactionSource = src, indication = null) { onClick(text) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text, color = style.textSecondary, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // 不足三个时用空白占位，保持列宽一致
                repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
