/*
 * Compose building blocks for a post feed and its comment list, all styled from the glass theme
 * read through LocalGlassStyle. PostRow puts the others together: Avatar, LevelBadge, ImageGrid
 * for an image preview capped at three tiles, and a row of InlineAction buttons whose counts pass
 * through formatCount. The composables keep no shared state; taps on a post, an author, a like or
 * a comment are passed back to the caller through lambdas. The liked flags and counts on screen
 * therefore change only when the caller supplies a new ApiPost or ApiComment. InlineAction keeps
 * one local flag that drives a short scale pop, and CommentRow and SegmentedControl render
 * comments and a pill-style selector in the same way.
 */
package com.ralriren.app.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.FavoriteBorder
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiComment
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.PostImage
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.delay

// ───────── 视觉分割线（玻璃边色的极细线） ─────────
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    // The line is 0.6dp tall, so it draws thinner than one dp, in the card border colour.
    Box(modifier.fillMaxWidth().height(0.6.dp).background(style.cardBorder))
}

// ───────── 等级标 LV n ─────────
@Composable
fun LevelBadge(level: Int, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    val shape = RoundedCornerShape(3.dp)
    // The same rounded shape is used for clip, background and border, so the fill and the outline
    // share corners; padding comes last, so the text sits inside the border.
    Box(
        modifier
            .clip(shape)
            .background(style.accent.copy(alpha = 0.14f))
            .border(0.7.dp, style.accent.copy(alpha = 0.45f), shape)
            .padding(horizontal = 3.5.dp, vertical = 0.5.dp)
    ) {
        Text("LV$level", color = style.accent, fontSize = 8.5.sp, fontWeight = FontWeight.Bold)
    }
}

// ───────── 多图宫格：1 图=16:9，2/4 图两列，其余三列。
//          maxCount 限制显示张数，超出的数量以半透明"+N"叠在最后一格上。─────────
@Composable
fun ImageGrid(
    images: List<String>,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(10.dp),
    maxCount: Int? = null,
) {
    // An empty list emits nothing at all, not even an empty Column.
    if (images.isEmpty()) return
    // A null maxCount, or a list no longer than it, keeps every image; for example, 7 images with
    // maxCount 3 leave 3 shown and an overflow of 4.
    val shown = if (maxCount != null && images.size > maxCount) images.take(maxCount) else images
    val overflow = images.size - shown.size
    if (shown.size == 1) {
        PostImage(shown[0], modifier.fillMaxWidth().aspectRatio(16f / 9f), shape)
        return
    }
    // Worked layouts: 2 shown give one row of 2, 4 give a 2×2 grid, 3 give one row of 3, and 5
    // give a row of 3 plus a row of 2 padded with one spacer.
    val perRow = if (shown.size == 2 || shown.size == 4) 2 else 3
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val rows = shown.chunked(perRow)
        rows.forEachIndexed { ri, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { i, url ->
                    val isLastTile = ri == rows.lastIndex && i == row.lastIndex
                    // weight(1f) splits the row width evenly and aspectRatio(1f) turns that width
                    // into a square; the clip keeps the scrim inside the rounded corners.
                    Box(Modifier.weight(1f).aspectRatio(1f).clip(shape)) {
                        PostImage(url, Modifier.fillMaxSize(), shape)
                        if (overflow > 0 && isLastTile) {
                            // The 0.52-alpha black scrim keeps the white "+N" readable over any
                            // image.
                            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.52f)), contentAlignment = Alignment.Center) {
                                Text("+$overflow", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                // 末行不足 perRow 列时补空位，保持每格同宽
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// ───────── 动态流：扁平帖子行 ─────────
@Composable
fun PostRow(
    post: ApiPost,
    onClick: () -> Unit,
    onUserClick: () -> Unit,
    onLike: () -> Unit,
    onComment: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    // 无标题时内容作为正文：显示更多行、不降透明度
    val untitled = post.title.isBlank()
    // The whole row is clickable with indication = null, so taps open the post without a ripple;
    // the interaction source is remembered so it lasts across recompositions.
    Row(
        modifier
            .fillMaxWidth()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 头像 → 用户详情
        Avatar(
            name = post.author, size = 34.dp, avatarUrl = post.authorAvatar,
            onClick = onUserClick,
        )
        // weight(1f) gives this column all the width left after the 34dp avatar.
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // 头部一行：名字 · 认证标 · LV · 发布时间 · 更多
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(post.author, color = style.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                if (post.verified) { Spacer(Modifier.width(3.dp)); Icon(AppIcons.verified, contentDescription = "认证用户", tint = style.accent, modifier = Modifier.size(13.dp)) }
                Spacer(Modifier.width(5.dp))
                LevelBadge(post.level)
                Spacer(Modifier.width(6.dp))
                Text(post.time, color = style.textSecondary, fontSize = 11.sp, maxLines = 1)
                // The weighted spacer pushes the trailing icon to the far edge, however long the
                // name and time are.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.MoreVert, contentDescription = null, tint = style.textSecondary.copy(alpha = 0.7f),
                    modifier = Modifier.size(16.dp),
                )
            }
            // A titled post shows its title on up to 2 lines with 6dp + 4dp of spacing, and its
            // content on 2 dimmed lines; an untitled post gets 7dp of spacing and 3 full-colour
            // content lines.
            if (!untitled) {
                Spacer(Modifier.height(6.dp))
                Text(
                    post.title, color = style.textPrimary, fontSize = 15.5.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
            } else {
                Spacer(Modifier.height(7.dp))
            }
            val lines = if (untitled) 3 else 2
            val contentColor = if (untitled) style.textPrimary else style.textPrimary.copy(alpha = 0.78f)
            Text(
                post.content, color = contentColor, fontSize = 14.sp, lineHeight = 21.sp,
                maxLines = lines, overflow = TextOverflow.Ellipsis,
            )
            if (post.images.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                ImageGrid(post.images, maxCount = 3)              // 信息流预览：最多 3 张，其余以 "+N" 提示
            }
            Spacer(Modifier.height(11.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // liked chooses both the filled heart and likeColor; otherwise the outline heart
                // is drawn in the secondary text colour.
                InlineAction(icon = if (post.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    count = post.likes, tint = if (post.liked) style.likeColor else style.textSecondary, onClick = onLike)
                Spacer(Modifier.width(22.dp))
                InlineAction(icon = AppIcons.comment, count = post.comments, tint = style.textSecondary, onClick = onComment)
                Spacer(Modifier.width(22.dp))
                // The share action is given an empty lambda, so tapping it only plays the pop
                // animation.
                InlineAction(icon = Icons.Filled.Send, count = post.shares, tint = style.textSecondary, onClick = {})
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(AppIcons.eye, contentDescription = null, tint = style.textSecondary.copy(alpha = 0.8f), modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(4.dp))
                    // The view count goes through the same abbreviation as the action counts.
                    Text(formatCount(post.views), color = style.textSecondary, fontSize = 11.5.sp)
                }
            }
        }
    }
}

// ───────── 帖子底栏小动作：点按时图标弹一下 ─────────
@Composable
fun InlineAction(icon: ImageVector, count: Int, tint: Color, onClick: () -> Unit, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // Each InlineAction instance owns its own tapped flag; it is set on click and cleared by the
    // effect below.
    var tapped by remember { mutableStateOf(false) }
    // The effect is keyed on tapped: when it turns true, it waits 220ms and resets the flag, which
    // sends the scale target back to 1. A second tap within that window sets true again while the
    // flag is already true, so the key does not change and the timer does not restart.
    LaunchedEffect(tapped) { if (tapped) { delay(220); tapped = false } }
    // A medium-bouncy spring moves the scale toward 1.3 and then back to 1, so the icon overshoots
    // slightly each way.
    val pop by animateFloatAsState(
        targetValue = if (tapped) 1.3f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
        label = "action-scale",
    )
    Row(
        modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 40.dp)   // 最小点击区域
            .clip(RoundedCornerShape(8.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { tapped = true; onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the icon is scaled, and scale acts at draw time, so the pop does not shift the
        // count or the neighbouring actions.
        Icon(icon, contentDescription = contentDescription, tint = tint, modifier = Modifier.size(16.dp).scale(pop))
        Spacer(Modifier.width(4.dp))
        Text(formatCount(count), color = tint, fontSize = 12.sp)
    }
}

// ───────── 计数缩写：≥1 万用 w，≥1 千用 k ─────────
fun formatCount(count: Int): String = when {
    // Worked values: 12345 gives "1.2w", 1500 gives "1.5k", and 999 stays "999"; zero and negative
    // counts also fall through to the plain number.
    count >= 10000 -> "%.1fw".format(count / 10000f)
    count >= 1000  -> "%.1fk".format(count / 1000f)
    else        -> "$count"
}

// ───────── 评论：头像 + 昵称 + 等级标，正文，底部时间与点赞 ─────────
@Composable
fun CommentRow(comment: ApiComment, onLike: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    Row(modifier.fillMaxWidth().padding(vertical = 11.dp), verticalAlignment = Alignment.Top) {
        // No click handler is passed to this Avatar.
        Avatar(comment.author, 32.dp, avatarUrl = comment.authorAvatar)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // 第一行：昵称 + 等级标
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize so the level
                // badge stays visible, while a short name keeps its natural width.
                Text(comment.author, color = style.textSecondary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(4.dp))
                LevelBadge(comment.level)
            }
            Spacer(Modifier.height(3.dp))
            // A blank replyTo shows the content alone; otherwise the content is prefixed with the
            // reply target's name.
            Text(
                if (comment.replyTo.isNotBlank()) "回复 @" + comment.replyTo + "：" + comment.content else comment.content,
                color = style.textPrimary, fontSize = 14.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(comment.time, color = style.textSecondary, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                // 点赞按钮：未赞空心、已赞实心
                Row(
                    Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onLike),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (comment.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = "点赞", tint = if (comment.liked) style.likeColor else style.textSecondary,
                        modifier = Modifier.size(13.dp),
                    )
                    // The number is hidden when likes is zero or below, leaving just the heart.
                    if (comment.likes > 0) {
                        Spacer(Modifier.width(3.dp))
                        Text("${comment.likes}", color = style.textSecondary, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

// ───────── 分段控件：选中项胶囊高亮 ─────────
@Composable
fun SegmentedControl(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    Row(
        modifier
            .clip(CircleShape)
            .background(style.cardBackground)
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the option whose index equals selected is highlighted; an out-of-range selected
        // highlights none. onSelect only reports the tapped index, so the highlight moves only
        // when the caller passes a new selected.
        options.forEachIndexed { i, label ->
            val active = i == selected
            Box(
                Modifier
                    .clip(CircleShape)
                    .background(if (active) style.accent.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onSelect(i) }
                    .padding(horizontal = 13.dp, vertical = 5.dp),
            ) {
                Text(
                    label, color = if (active) style.accent else style.textSecondary,
                    fontSize = 12.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
