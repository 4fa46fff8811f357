/*
 * Shows the user's notifications. NotificationsScreen fetches the list once, drops entries that
 * fail to parse, and then shows a loading, empty or list state. When the fetched list is
 * non-empty, it posts to the same endpoint after a short pause and then calls onAllRead. Each
 * entry is drawn by NotificationRow, and a tap on a row goes back to either the post callback or
 * the user callback.
 */
package com.ralriren.app.ui.notify

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiNotification
import com.ralriren.app.ui.api.parseNotification
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.Avatar
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.Hairline
import com.ralriren.app.ui.theme.LocalGlassStyle

import kotlinx.coroutines.delay

@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (String, Int) -> Unit,
    onAllRead: () -> Unit,
    modifier: Modifier = Modifier
) {
    val s = LocalGlassStyle.current
    // items starts empty, but the empty message cannot show early because the loading branch is
    // checked first until the fetch ends.
    var items by remember { mutableStateOf<List<ApiNotification>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, this runs once while the screen stays in composition; leaving the screen
    // cancels it, including the pending delay and the mark-read post.
    LaunchedEffect(Unit) {
        // A failed request leaves items empty, and loading still becomes false, so the user sees
        // the empty message rather than an error.
        runCatching { ApiClient.getObject("/notifications") }.onSuccess {
            val arr = it.optJSONArray("list")
            // A missing "list" array gives an empty list, and each malformed element is skipped on
            // its own, so with five elements of which one throws, four rows show.
            items = if (arr == null) emptyList()
            else (0 until arr.length()).mapNotNull { i -> runCatching { parseNotification(arr.getJSONObject(i)) }.getOrNull() }
        }
        loading = false
        // 列表展示后稍等片刻再标记全部已读
        if (items.isNotEmpty()) {
            delay(600)
            // A failure of the mark-read post is swallowed, and onAllRead is still called
            // afterwards.
            runCatching { ApiClient.postObject("/notifications") }
            onAllRead()
        }
    }

    Column(modifier.fillMaxSize()) {
        GlassTopBar("消息", onBack)
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中…", color = s.textSecondary, fontSize = 13.sp)
            }
            items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("还没有新消息", color = s.textSecondary, fontSize = 13.sp)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 40.dp)
            ) {
                // Rows are keyed by notification id, so a row keeps its identity when the list
                // changes.
                itemsIndexed(items, key = { _, n -> n.id }) { i, item ->
                    NotificationRow(item) {
                        // A post target with a positive id takes priority; otherwise a positive
                        // actorId opens the user; if neither holds, the tap does nothing.
                        if (item.targetType == "post" && item.targetId > 0) onPostClick(item.targetId)
                        else if (item.actorId > 0) onUserClick(item.actor, item.actorId)
                    }
                    // The divider is drawn only between rows, never after the last one.
                    if (i != items.lastIndex) Hairline(Modifier.padding(start = 62.dp))
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: ApiNotification, onClick: () -> Unit) {
    val s = LocalGlassStyle.current
    // Types other than like, comment and follow fall back to a globe icon with the secondary tint.
    val (icon, tint) = when (n.type) {
        "like" -> AppIcons.eye to s.likeColor
        "comment" -> AppIcons.comment to s.accent
        "follow" -> AppIcons.group to s.accent
        else -> AppIcons.globe to s.textSecondary
    }
    // For unknown types the raw content stands in as the action text beside the actor name.
    val text = when (n.type) {
        "like" -> "赞了你"
        "comment" -> "评论了你"
        "follow" -> "关注了你"
        else -> n.content
    }
    // The interaction source is passed with a null indication, so the click shows no ripple.
    val source = remember { MutableInteractionSource() }

    Row(
        Modifier.fillMaxWidth().clickable(source, null, onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Avatar(name = n.actor, size = 38.dp, avatarUrl = n.actorAvatar)
            // This small circular badge overlaps the avatar's bottom-right corner and shows the
            // type icon.
            Box(
                Modifier.align(Alignment.BottomEnd).size(16.dp).clip(CircleShape).background(s.readingSurface),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, Modifier.size(10.dp), tint) }
        }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(n.actor, color = s.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                Text(text, color = s.textSecondary, fontSize = 13.sp)
            }
            // Follow rows never show content; for unknown types the content appears twice, once as
            // the action text and once on this line.
            if (n.type != "follow" && n.content.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(n.content, color = s.textSecondary, fontSize = 12.5.sp, maxLines = 1)
            }
            Spacer(Modifier.height(3.dp))
            Text(n.time, color = s.textSecondary.copy(alpha = 0.75f), fontSize = 11.sp)
        }
        // The dot appears only for unread entries.
        if (!n.read) Box(Modifier.size(7.dp).clip(CircleShape).background(s.likeColor))
    }
}
