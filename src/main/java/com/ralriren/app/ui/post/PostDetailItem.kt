/*
 * Renders the full detail view of one post as a lazy-list item: title, author line, body text,
 * tags, edited marker, link preview, images, poll and an action row, stacked top to bottom.
 * Everything drawn (text, counts, icon choice and tint) is read from `p`, while the follow, like,
 * share and bookmark handlers are built from `detailPost` and `postId`. Every handler that can
 * need a signed-in user receives `onRequireLogin`, and feedback goes through the shared `toast`
 * state. The caller owns `composing` and `showFolderPicker`; this item only ever sets them to
 * true.
 */
package com.ralriren.app.ui.post

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.ImageGrid
import com.ralriren.app.ui.components.InlineAction
import com.ralriren.app.ui.theme.GlassStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Declared as a `LazyItemScope` extension, so it can only be called from inside a lazy list item's
 * content.
 */
@Composable
internal fun LazyItemScope.PostDetailItem(
    p: ApiPost,
    style: GlassStyle,
    detailPost: ApiPost,
    onRequireLogin: (reason: String, action: () -> Unit) -> Unit,
    postId: Int,
    scope: CoroutineScope,
    toast: MutableState<String?>,
    onTagClick: (String) -> Unit,
    onUserClick: (user: String, userId: Int) -> Unit,
    context: Context,
    composing: MutableState<Boolean>,
    showFolderPicker: MutableState<Boolean>,
) {
    // Bottom padding is zero while the other sides get 20dp, so whatever follows this item in the
    // list starts right after the action row.
    Column(
        modifier = Modifier.padding(
            start = 20.dp,
            top = 20.dp,
            end = 20.dp,
            bottom = 0.dp
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Post title
        if (p.title.isNotBlank()) {
            // Both the title and its 20dp spacer are skipped when the title is empty or
            // whitespace-only, so such a post starts directly with the author line.
            Text(
                p.title,
                color = style.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp,
            )
            Spacer(Modifier.height(20.dp))
        }

        // Author line — full dateTime, falling back to time when blank
        AuthorLine(
            p.author,
            p.authorAvatar,
            p.level,
            p.verified,
            p.dateTime.ifBlank { p.time },
            p.authorFollowed,
            onFollow = LikeOrFollowAction(onRequireLogin, postId, scope, toast, currentPost = { detailPost }, follow = true),
            onAuthorClick = { onUserClick(p.author, p.authorId) }
        )

        // Separates the author line from the body with a fixed 18dp gap.
        Spacer(Modifier.height(18.dp))

        // Content
        Text(
            p.content,
            color = style.textPrimary,
            fontSize = 15.sp,
            lineHeight = 25.sp,
        )

        // The leading spacer sits inside the check, so a post with no tags leaves no extra gap
        // below the content.
        if (p.tags.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // Single-row horizontal scroll; extra tags are reachable by scrolling.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tag gets its own remembered interaction source, and `indication = null`
                // below means taps on a tag show no ripple.
                p.tags.forEach { t ->
                    val tagInteraction = remember { MutableInteractionSource() }
                    // Clipping comes before the background and the click handler, so both the tint
                    // and the touch target follow the pill shape; padding is applied last, so it
                    // lies inside the tappable area.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(style.accent.copy(alpha = 0.12f))
                            .clickable(
                                interactionSource = tagInteraction,
                                indication = null
                            ) { onTagClick(t) }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The "#" prefix is only added for display; `onTagClick` receives the bare
                        // tag string.
                        Text(
                            "#$t",
                            color = style.accent,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }

        // "已编辑" marker
        if (p.edited) {
            Spacer(Modifier.height(10.dp))
            // Shown at 70% of the secondary text alpha so the marker stays less prominent than the
            // body.
            Text(
                "已编辑",
                color = style.textSecondary.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }

        // Single link preview, rendered above the images.
        if (p.link.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            // At most one link card is drawn, because `p.link` is a single string.
            LinkCard(p.link)
        }

        if (p.images.isNotEmpty()) {
            // Skipped entirely when there are no images, so no empty grid or stray spacer appears.
            Spacer(Modifier.height(14.dp))
            // Same image grid as the feed card.
            ImageGrid(images = p.images)
        }

        // Voting card
        p.poll?.let { poll ->
            Spacer(Modifier.height(16.dp))
            // The card reports the chosen option index `optionIndex`, and `votePost` is given `p`
            // together with the shared scope, toast and login gate.
            VotingCard(poll) { optionIndex -> votePost(optionIndex, p, scope, toast, onRequireLogin) }
        }

        // This 18dp spacer is drawn unconditionally, so the action row keeps its gap even when
        // none of the optional blocks above appear.
        Spacer(Modifier.height(18.dp))

        // Interaction row — tint tracks liked/favorited state
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon and tint both switch on `p.liked`: filled and `likeColor` when liked, outlined
            // and secondary when not. The click handler is built without `follow = true`, which
            // distinguishes it from the author line's follow action.
            InlineAction(
                if (p.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                p.likes,
                if (p.liked) style.likeColor else style.textSecondary,
                onClick = LikeOrFollowAction(onRequireLogin, postId, scope, toast, currentPost = { detailPost })
            )
            Spacer(Modifier.width(26.dp))
            // This only flips `composing` to true and never sets it back to false, so closing the
            // composer is left to the state's owner.
            InlineAction(AppIcons.comment, p.comments, style.textSecondary,
                onClick = { composing.value = true })
            Spacer(Modifier.width(26.dp))
            InlineAction(
                Icons.Filled.Send, p.shares, style.textSecondary,
                onClick = ShareAction(detailPost, context, scope, postId)
            )
            // A weighted spacer takes up all remaining width, pushing the bookmark icon to the end
            // of the row.
            Spacer(Modifier.weight(1f))
            // Bookmark toggle
            val bmInteraction = remember { MutableInteractionSource() }
            // `BookmarkAction` is given a callback that opens the folder picker by setting
            // `showFolderPicker` to true. Like the tags, this tap target has no ripple.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(
                        interactionSource = bmInteraction,
                        indication = null,
                        onClick = BookmarkAction(detailPost, toast, scope, onRequireLogin, postId) {
                            showFolderPicker.value = true
                        }
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // "收藏" is the icon's content description for accessibility services.
                Icon(
                    AppIcons.bookmark, "收藏", Modifier.size(17.dp),
                    // Accent when saved, secondary when not.
                    tint = if (p.favorited) style.accent else style.textSecondary
                )
            }
        }
    }
}
