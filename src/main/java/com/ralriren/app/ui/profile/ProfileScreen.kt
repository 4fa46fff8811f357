/*
 * Renders the "me" tab as one vertically scrolling column that branches on whether `session.user`
 * is null. A guest gets a card built from `SampleData` that opens login. A signed-in user gets a
 * profile card with follow, follower and like counts, plus a row of four service shortcuts. Every
 * tap is handed to the callback parameters, so the screen keeps no state of its own beyond scroll
 * position and interaction sources. A `LaunchedEffect` asks the session to refresh when the screen
 * enters composition. `CountItem` and `ServiceCell` are private cells that click without a ripple.
 */
package com.ralriren.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.Avatar
import com.ralriren.app.ui.components.GlassCard
import com.ralriren.app.ui.components.LevelBadge
import com.ralriren.app.ui.components.MenuItem
import com.ralriren.app.ui.components.SampleData
import com.ralriren.app.ui.components.formatCount
import com.ralriren.app.ui.theme.LocalGlassStyle

/** 服务入口项：标题、图标与着色 */
private data class ServiceItem(val title: String, val icon: ImageVector, val tint: Color)

/**
 * 「我的」tab：未登录时显示游客卡片，点击去登录；登录后显示头像、昵称、等级与关注 / 粉丝 / 获赞，
 * 以及收藏、任务、勋章、消息入口和编辑资料、设置。设置对游客同样开放（主题、协议）。
 * 每次进入都刷新一次 /me，计数跟上服务端。
 */
@Composable
fun ProfileScreen(
    session: AppSession,
    onLogin: () -> Unit,
    onEditProfile: () -> Unit,
    onSettings: () -> Unit,
    onFavorites: () -> Unit,
    onTasks: () -> Unit,
    onBadges: () -> Unit,
    onNotifications: () -> Unit,
    onFollowList: (userId: Int, type: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * The glass style from the composition local supplies every text, icon and tint colour below,
     * so a theme change restyles the whole screen.
     */
    val style = LocalGlassStyle.current
    /**
     * The status bar height is added to the top padding so the title clears it on edge-to-edge
     * windows; for example, a 24dp bar gives 32dp of top padding.
     */
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    /**
     * `me` is read once per composition, so the user card, the service row and the edit-profile
     * menu item all decide from the same value.
     */
    val me = session.user
    /**
     * The `Unit` key runs this effect once each time the screen enters composition, not on every
     * recomposition; it runs for guests too.
     */
    LaunchedEffect(Unit) { session.refresh() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            // 底部留出悬浮导航栏的高度
            .padding(start = 16.dp, top = topInset + 8.dp, end = 16.dp, bottom = 124.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("我的", color = style.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp))
        if (me == null) {
            val guest = SampleData.currentUser
            // The whole guest card is the login target, and `indication = null` drops the ripple;
            // the remembered interaction source keeps the same instance across recompositions.
            GlassCard(Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, indication = null, onClick = onLogin)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(guest.name, 56.dp, avatarUrl = guest.avatar)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(guest.name, color = style.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(3.dp))
                        Text("登录 / 注册，参与社区互动", color = style.accent, fontSize = 13.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(guest.bio, color = style.textSecondary, fontSize = 12.sp)
                    }
                    // The chevron has no content description because the card itself carries the
                    // click.
                    Icon(AppIcons.chevronRight, null, Modifier.size(16.dp), tint = style.textSecondary)
                }
            }
        } else {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the avatar opens the same editor as the "编辑资料" menu item below.
                    Avatar(me.nickname, 56.dp, avatarUrl = me.avatar, onClick = onEditProfile)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(me.nickname, color = style.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            if (me.verified) {
                                Spacer(Modifier.width(4.dp))
                                Icon(AppIcons.verified, "认证用户", Modifier.size(15.dp), tint = style.accent)
                            }
                            Spacer(Modifier.width(6.dp))
                            LevelBadge(me.level)
                        }
                        Spacer(Modifier.height(3.dp))
                        // A blank bio (empty or whitespace only) falls back to the handle, e.g.
                        // username "newbie" with no bio shows "@newbie", and long bios are cut to
                        // one line with an ellipsis.
                        Text(me.bio.ifBlank { "@${me.username}" }, color = style.textSecondary, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // `SpaceEvenly` spreads the three counts across the card width under the avatar
                // row.
                Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The follow list receives the user's own id, a list type of "following" or
                    // "followers", and the label to use as its title.
                    CountItem(me.following, "关注") { onFollowList(me.id, "following", "关注") }
                    CountItem(me.followers, "粉丝") { onFollowList(me.id, "followers", "粉丝") }
                    CountItem(me.likesReceived, "获赞") { }
                }
            }
            // Each entry pairs a cell's look with its callback, and list order is the
            // left-to-right order of the cells; the badge cell uses a fixed colour rather than a
            // theme colour.
            val services = listOf(
                ServiceItem("收藏", AppIcons.bookmark, style.accent) to onFavorites,
                ServiceItem("任务", AppIcons.calendar, style.accent) to onTasks,
                ServiceItem("勋章", Icons.Filled.Star, Color(0xFFFFB020)) to onBadges,
                ServiceItem("消息", Icons.Filled.Notifications, style.likeColor) to onNotifications,
            )
            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
                    // `weight(1f)` on each cell splits the row width equally among the four
                    // services.
                    services.forEach { (item, onClick) -> ServiceCell(item, onClick, Modifier.weight(1f)) }
                }
            }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            // Editing needs an account, so only signed-in users get this item, while settings stay
            // open to guests.
            if (me != null) MenuItem(title = "编辑资料", icon = Icons.Filled.Edit, onClick = onEditProfile)
            MenuItem(title = "设置", icon = Icons.Filled.Settings, onClick = onSettings)
        }
    }
}

/**
 * One tappable count over its label; the number goes through `formatCount` before display.
 */
@Composable
private fun CountItem(count: Int, label: String, onClick: () -> Unit) {
    val style = LocalGlassStyle.current
    Column(
        modifier = Modifier.clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(formatCount(count), color = style.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = style.textSecondary, fontSize = 11.sp)
    }
}

/**
 * One shortcut cell: an icon on a 40dp rounded tile filled with the item's tint at 14% alpha, with
 * its title underneath; the caller's modifier supplies the row weight.
 */
@Composable
private fun ServiceCell(item: ServiceItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    Column(
        modifier = modifier.clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(item.tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(item.icon, null, Modifier.size(20.dp), tint = item.tint)
        }
        Spacer(Modifier.height(6.dp))
        Text(item.title, color = style.textSecondary, fontSize = 12.sp)
    }
}
