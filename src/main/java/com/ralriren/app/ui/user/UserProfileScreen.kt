/*
 * Shows another user's profile. On entry it fetches the user's info and posts concurrently, then
 * maps the result to the local User model for display, with a zero-filled placeholder until that
 * succeeds. The follow button toggles the follow state and follower count right away, then adopts
 * the server's answer or undoes the change on failure. Each outcome appears as a toast that clears
 * itself after 2 seconds. Following and liking run only as the action passed to onRequireLogin, so
 * they happen only when the caller invokes that action.
 */
package com.ralriren.app.ui.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.ApiUser
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.api.parseUser
import com.ralriren.app.ui.api.withLike
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.Avatar
import com.ralriren.app.ui.components.FollowButton
import com.ralriren.app.ui.components.GlassCard
import com.ralriren.app.ui.components.GlassIconButton
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.Hairline
import com.ralriren.app.ui.components.PostRow
import com.ralriren.app.ui.components.SectionHeader
import com.ralriren.app.ui.components.User
import com.ralriren.app.ui.theme.LocalGlassStyle

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onRequireLogin receives a prompt and an action; the follow and like work is handed over as that
 * action, so nothing is sent unless the caller runs it.
 */
@Composable
fun UserProfileScreen(
    name: String,
    userId: Int,
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onRequireLogin: (String, () -> Unit) -> Unit,
    onOpenFollowList: (initialTab: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    var apiUser by remember { mutableStateOf<ApiUser?>(null) }
    var posts by remember { mutableStateOf<List<ApiPost>>(emptyList()) }
    var following by remember { mutableStateOf(false) }
    // Held apart from apiUser.followers so optimistic changes and server corrections can update it
    // without rebuilding apiUser; it is seeded from the parsed user on load.
    var followerCount by remember { mutableStateOf(0) }
    // Set before a follow request launches and cleared once it finishes, whether it succeeds or
    // fails; taps in between are ignored.
    var followingBusy by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    // Reruns whenever userId or name changes, although only userId is used in the requests.
    LaunchedEffect(userId, name) {
        // A non-positive id loads nothing, so the screen keeps the placeholder user and an empty
        // post list.
        if (userId <= 0) return@LaunchedEffect
        // Both requests start before either is awaited, so they run in parallel. runCatching turns
        // a failure into a Result, so one failed request does not cancel the other.
        val infoReq = async { runCatching { ApiClient.getObject("/users/$userId") } }
        val postsReq = async { runCatching { ApiClient.getArray("/users/$userId/posts") } }

        // On failure apiUser, following and followerCount keep their previous values.
        infoReq.await().onSuccess {
            val parsed = parseUser(it)
            apiUser = parsed
            following = parsed.followed
            followerCount = parsed.followers
        }
        postsReq.await().onSuccess { arr ->
            posts = buildList {
                for (i in 0 until arr.length()) {
                    // Each element is parsed on its own, so a malformed entry is dropped without
                    // losing the rest; five entries with one bad one yield four posts.
                    runCatching { add(parsePost(arr.getJSONObject(i))) }
                }
            }
        }
    }
    // Rebuilt on every recomposition. The post count comes from the loaded list because
    // toLocalUser always sets it to 0, and the fallback shows zeros and an empty handle until info
    // loads.
    val user = apiUser?.toLocalUser(name)?.copy(posts = posts.size) ?: User(
        name = name,
        handle = "",
        bio = "",
        following = "0",
        followers = "0",
        likes = "0",
        verified = false,
        posts = 0,
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // 顶部条：后退 + 标题
        GlassTopBar(title = user.name, onBack = onBack) { }

        // 封面渐变占位
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(110.dp)
                .background(
                    Brush.linearGradient(
                        colors = listOf(style.glowColors[0], style.glowColors[2]),
                    ),
                ),
        )

        // 头像（覆盖在封面下沿）
        Box(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), contentAlignment = Alignment.TopStart) {
            // The negative offset is half the 72dp size, so the avatar straddles the lower edge of
            // the cover gradient.
            Avatar(
                name = user.name,
                size = 72.dp,
                modifier = Modifier.offset(y = (-36).dp),
                avatarUrl = user.avatar,
            )
        }

        // 资料卡
        GlassCard(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .offset(y = (-20).dp),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(user.name, color = style.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            if (user.verified) {
                                Spacer(Modifier.width(4.dp))
                                Icon(AppIcons.verified, "认证用户", tint = style.accent, modifier = Modifier.size(16.dp))
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(user.handle, color = style.textSecondary, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(user.bio, color = style.textSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(14.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // This shows the server's snapshot of whom the user follows and does not
                    // change when the follow button is used; the follower count below comes from
                    // followerCount instead.
                    StatItem(user.following, "关注") {
                        onOpenFollowList("following", "关注")
                    }
                    // Uses the live count and shortens it, for example 12345 becomes "1.2w".
                    StatItem(formatCount(followerCount), "粉丝") {
                        onOpenFollowList("followers", "粉丝")
                    }
                    StatItem(user.likes, "获赞") {
                        // 仅作展示
                    }
                    StatItem(user.posts.toString(), "帖子") {
                        // 仅作展示
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FollowButton(
                        following = following,
                        onClick = {
                            onRequireLogin("关注需要先登录") {
                                // The check happens inside the login action, so a tap made while a
                                // request is in flight, or on an invalid id, does nothing even
                                // after login.
                                if (followingBusy || userId <= 0) return@onRequireLogin
                                followingBusy = true
                                // Flips the state before the request: not following with 10
                                // followers becomes following with 11.
                                val previousFollowing = following
                                val optimisticFollowing = !previousFollowing
                                following = optimisticFollowing
                                followerCount += if (previousFollowing) -1 else 1
                                scope.launch {
                                    val r = runCatching {
                                        ApiClient.postObject("/users/$userId/follow")
                                    }
                                    // Cleared before the result is applied, so the button is
                                    // usable again on both paths.
                                    followingBusy = false
                                    r.onSuccess {
                                        // The server's "followed" value wins; if it is missing,
                                        // the optimistic value stays.
                                        following = it.optBoolean("followed", optimisticFollowing)
                                        // The count is replaced only when the response includes
                                        // it; otherwise the optimistic count is kept.
                                        if (it.has("followers")) followerCount = it.optInt("followers")
                                        toast = if (following) "已关注" else "已取消关注"
                                    }.onFailure {
                                        // 请求失败时回滚乐观更新
                                        following = !optimisticFollowing
                                        // Reverses the earlier delta: if the optimistic state was
                                        // following, the +1 is undone with -1, so 11 goes back to
                                        // 10.
                                        followerCount += if (optimisticFollowing) -1 else 1
                                        // Shows the exception's message, or a generic retry text
                                        // when the message is null.
                                        toast = it.message ?: "操作失败，请稍后重试"
                                    }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                    GlassIconButton(icon = Icons.Filled.Send, onClick = { }, contentDescription = "发消息")
                }
            }
        }

        // 操作提示，2 秒后自动消失
        toast?.let { message ->
            LaunchedEffect(key1 = message) {
                delay(2000)
                toast = null
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(message, color = style.accent, fontSize = 12.5.sp)
            }
        }

        Spacer(Modifier.height(8.dp))
        SectionHeader("TA 的帖子", modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))

        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // The placeholder also appears while loading and after a failed fetch, because posts
            // starts empty and is replaced only on success.
            if (posts.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("TA 还没有公开的帖子", color = style.textSecondary.copy(alpha = 0.7f), fontSize = 12.5.sp) }
            }
            posts.forEachIndexed { idx, post ->
                PostRow(
                    post = post,
                    onClick = { onPostClick(post.id) },
                    onUserClick = { },
                    onLike = {
                        onRequireLogin("点赞需要先登录") {
                            scope.launch {
                                // On success the list is rebuilt through withLike with the
                                // response, reading the current posts at that moment; on failure
                                // the list is left as it is.
                                runCatching { ApiClient.postObject("/posts/${post.id}/like") }.onSuccess { posts = posts.withLike(post.id, it) }
                            }
                        }
                    },
                    onComment = { onPostClick(post.id) },
                )
                // Separators go only between rows, never after the last one, and are indented 44dp
                // from the start.
                if (idx != posts.lastIndex) Hairline(modifier = Modifier.padding(start = 44.dp))
            }
        }
    }
}

/**
 * One stat column, with its value above its label. The whole column is clickable, without a ripple
 * because indication is null.
 */
@Composable
private fun StatItem(value: String, label: String, onClick: () -> Unit) {
    val style = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        ),
    ) {
        Text(value, color = style.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = style.textSecondary, fontSize = 11.sp)
    }
}

/**
 * A blank nickname falls back to the name the screen was opened with, and the handle gets an "@"
 * prefix. The counts become plain strings without shortening. posts is 0 here because the caller
 * fills it in from the loaded list.
 */
private fun ApiUser.toLocalUser(fallbackName: String): User = User(
    name = nickname.ifBlank { fallbackName },
    handle = "@" + username,
    bio = bio,
    following = following.toString(),
    followers = followers.toString(),
    likes = likesReceived.toString(),
    verified = verified,
    posts = 0,
    uid = uid,
    gender = gender,
    level = level,
    coins = coins,
    avatar = avatar,
)

/**
 * Uses the larger unit first and rounds to one decimal: 1500 gives "1.5k", 25000 gives "2.5w", and
 * 9999 gives "10.0k" because 9.999 rounds up. Values under 1000, including negatives, are printed
 * unchanged.
 */
private fun formatCount(n: Int): String = when {
    n >= 10000 -> "%.1fw".format(n / 10000f)
    n >= 1000 -> "%.1fk".format(n / 1000f)
    else -> n.toString()
}
