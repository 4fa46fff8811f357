/*
 * Stateless building blocks of the post detail page, each drawn with LocalGlassStyle colours: the
 * author row, a tappable link card and the poll card. They hold no post data of their own. Taps
 * are passed back through callbacks, so following, voting and opening the author are all handled
 * by the caller. VotingCard picks between a voting layout and a result layout from the poll's own
 * flags, so it redraws whenever the poll passed in changes.
 */
package com.ralriren.app.ui.post

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiPoll
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.Avatar
import com.ralriren.app.ui.components.FollowButton
import com.ralriren.app.ui.components.GlassCard
import com.ralriren.app.ui.components.LevelBadge
import com.ralriren.app.ui.theme.LocalGlassStyle

// ───────── 作者行：头像 + 昵称 · 认证标 · LV，下方时间，右侧关注 ─────────
@Composable
internal fun AuthorLine(
    author: String,
    avatar: String,
    level: Int,
    verified: Boolean,
    time: String,
    followed: Boolean,
    onFollow: () -> Unit,
    onAuthorClick: () -> Unit,
) {
    val style = LocalGlassStyle.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The avatar and the name both call onAuthorClick; the name's click shows no ripple.
        Avatar(name = author, size = 40.dp, avatarUrl = avatar, onClick = onAuthorClick)
        // weight(1f) gives the name column the remaining width, which keeps the follow button at
        // the right edge.
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    author, color = style.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onAuthorClick
                    )
                )
                // The verified mark and its spacing appear only for verified authors; the level
                // badge always shows.
                if (verified) {
                    Spacer(Modifier.width(3.dp))
                    Icon(AppIcons.verified, contentDescription = "认证用户", tint = style.accent, modifier = Modifier.size(13.dp))
                }
                Spacer(Modifier.width(5.dp))
                LevelBadge(level)
            }
            Spacer(Modifier.height(3.dp))
            Text(time, color = style.textSecondary, fontSize = 11.sp)
        }
        // FollowButton only reports the tap. The followed state shown here changes only when the
        // caller passes a new value.
        FollowButton(following = followed, onClick = onFollow)
    }
}

// ───────── 链接卡：点按用系统浏览器打开 ─────────
@Composable
internal fun LinkCard(link: String) {
    val style = LocalGlassStyle.current
    val uriHandler = LocalUriHandler.current
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(style.cardBackground)
            .border(1.dp, style.cardBorder, shape)
            // A link no app can open (e.g. one without a scheme) is ignored instead of crashing.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { runCatching { uriHandler.openUri(link) } }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(AppIcons.globe, null, Modifier.size(18.dp), tint = style.accent)
        Spacer(Modifier.width(10.dp))
        // The link is cut to one ellipsized line so a long URL cannot widen the card; tapping
        // still opens the full link.
        Text(
            link, color = style.accent, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Before voting, each option is a button that votes for it alone (one tap, one option, also in a
 * multiple-choice poll). Once voted or expired, the options turn into result bars with their
 * percentages, and the voted ones are marked.
 */
@Composable
internal fun VotingCard(poll: ApiPoll, onVote: (Int) -> Unit) {
    val style = LocalGlassStyle.current
    // Either flag switches every option to the result layout and disables voting. Example: a poll
    // the user voted in that is still open shows bars and percentages, not buttons.
    val showResult = poll.myVoted || poll.expired
    val optionShape = RoundedCornerShape(10.dp)
    GlassCard(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(AppIcons.chart, null, Modifier.size(15.dp), tint = style.accent)
                Spacer(Modifier.width(6.dp))
                Text(
                    if (poll.multiple) "投票 · 多选" else "投票 · 单选",
                    color = style.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.weight(1f))
                // The total vote count shows in both states; an expired poll adds 已截止 in front of
                // it.
                Text(
                    if (poll.expired) "已截止 · 共 ${poll.total} 票" else "共 ${poll.total} 票",
                    color = style.textSecondary, fontSize = 11.sp
                )
            }
            // Callbacks receive the option's list index, not its id; votePost maps the index back
            // to the option.
            poll.options.forEachIndexed { i, o ->
                Spacer(Modifier.height(8.dp))
                // A marked option gets the accent border, accent text and check icon in both
                // layouts.
                val mine = o.id in poll.voted
                // Clicks are disabled while results show, so this card cannot vote a second time.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(optionShape)
                        .border(1.dp, if (mine) style.accent else style.cardBorder, optionShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = !showResult
                        ) { onVote(i) }
                ) {
                    // The bar fills the option's share of the width behind its text.
                    if (showResult) {
                        // matchParentSize sizes the bar layer to the option box without adding to
                        // its measured size, so the text row alone sets the height.
                        Box(Modifier.matchParentSize()) {
                            // fillMaxWidth takes a fraction of the width. Example: percent 40
                            // gives 0.4f, a bar across two fifths of the option.
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(o.percent / 100f)
                                    .background(style.accent.copy(alpha = 0.18f))
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            o.text, color = if (mine) style.accent else style.textPrimary, fontSize = 14.sp,
                            modifier = Modifier.weight(1f)
                        )
                        if (mine) {
                            Icon(AppIcons.check, "已投", Modifier.size(14.dp), tint = style.accent)
                            Spacer(Modifier.width(6.dp))
                        }
                        // The percentage appears only in the result layout, after the check mark
                        // when there is one.
                        if (showResult) Text("${o.percent}%", color = style.textSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
