/*
 * Draws shimmering placeholder layouts for screens whose content is still loading, and decides how
 * long they stay up. rememberSkeletonVisible returns a flag that callers can use to choose between
 * a skeleton and real content. Once the delay for a key ends, a process-wide state map records
 * that key, so later calls with the same key start hidden. Every placeholder shape is a
 * SkeletonBox, whose gradient sweep is driven by an infinite transition and tinted by
 * LocalGlassStyle's dark flag. HomeSkeleton, TopicsSkeleton and PostDetailSkeleton arrange these
 * boxes into fixed layouts, and HomeSkeleton also backs HomeFeedSkeleton.
 */
package com.ralriren.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.delay

/**
 * Keys whose content has already loaded once in this process, so the skeleton is skipped when
 * the same key is shown again.
 */
private val loadedKeys = mutableStateMapOf<String, Boolean>()

/**
 * Whether the skeleton for [key] should still be shown. It hides after [delayMillis] and stays
 * hidden for that key from then on.
 */
@Composable
fun rememberSkeletonVisible(key: String, delayMillis: Long = 650L): Boolean {
    // The initial value is read from the map only when this state is first created or the key
    // changes. For example, a key that has never finished starts at true, and a key that already
    // finished starts at false.
    var visible by remember(key) { mutableStateOf(loadedKeys[key] != true) }
    // The effect restarts whenever the key changes. If the composable leaves composition before
    // the delay ends, the coroutine is cancelled at delay, so the key is never recorded and the
    // next showing waits the full delay again.
    LaunchedEffect(key) {
        // An already-loaded key skips the wait, so the map write below happens at most once per
        // completed delay.
        if (visible) {
            delay(delayMillis)
            visible = false
            // The map lives at file level, so the record outlasts this composable for the rest of
            // the process.
            loadedKeys[key] = true
        }
    }
    return visible
}

/**
 * Shimmering placeholder box. The sweep value is read inside the draw phase, so the animation
 * only redraws instead of recomposing.
 */
@Composable
fun SkeletonBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(6.dp),
) {
    val style = LocalGlassStyle.current

    val transition = rememberInfiniteTransition(label = "skeleton")
    // The value runs linearly from 0 to 1 over 1200 ms and then jumps back to 0, so the sweep
    // always moves in one direction.
    val shimmer by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweep"
    )

    // Light mode uses a dark tint at low alpha over the surface instead of white, so the
    // placeholder stays visible on light backgrounds.
    val base = if (style.isDark) Color.White.copy(alpha = 0.07f) else Color(0xFF1A1530).copy(alpha = 0.07f)
    // In light mode the highlight alpha is half the base alpha, so the band reads as a lighter
    // stripe. In dark mode the highlight is brighter than the base.
    val highlight = if (style.isDark) Color.White.copy(alpha = 0.15f) else Color(0xFF1A1530).copy(alpha = 0.035f)

    // Clipping comes before drawBehind, so the gradient rectangle is cut to the given shape, such
    // as a circle for avatars.
    Box(
        modifier = modifier
            .clip(shape)
            .drawBehind {
                val w = size.width
                // This maps shimmer from 0..1 onto -w..w. For example, with w = 300 px the band
                // centre is at -300 at the start, 0 halfway through and 300 at the end.
                val tx = shimmer * (2f * w) - w
                // The band spans 1.1 times the box width. At w = 300 px the gradient runs from tx
                // - 165 to tx + 165, and with the default clamp tiling, points beyond those ends
                // are painted in the base colour.
                val sweepHalfWidth = w * 0.55f
                // The start and end points differ in y by the box height, so the stripe runs
                // diagonally from top to bottom.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(base, highlight, base),
                        start = Offset(tx - sweepHalfWidth, 0f),
                        end = Offset(tx + sweepHalfWidth, size.height)
                    )
                )
            }
    )
}

/**
 * Home feed skeleton. [showHeaderRow] adds a placeholder header row (title and two round buttons)
 * below the status bar.
 */
@Composable
fun HomeSkeleton(modifier: Modifier = Modifier, showHeaderRow: Boolean = true) {
    // This is the status bar inset as a Dp, read during composition. It is only used when the
    // header row is shown.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // With the header, the top padding clears the status bar. For example, a 24 dp inset gives 36
    // dp. Without the header, the padding is a flat 8 dp and ignores the inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = if (showHeaderRow) statusBarTop + 12.dp else 8.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (showHeaderRow) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkeletonBox(Modifier.height(24.dp).width(88.dp))
                // The weighted spacer takes all the free width, pushing both round placeholders to
                // the right edge.
                Spacer(Modifier.weight(1f))
                SkeletonBox(Modifier.size(38.dp), CircleShape)
                Spacer(Modifier.width(10.dp))
                SkeletonBox(Modifier.size(38.dp), CircleShape)
            }
        }
        SkeletonBox(Modifier.fillMaxWidth().height(124.dp), RoundedCornerShape(18.dp))
        Spacer(Modifier.height(2.dp))
        // Only index 1 gets false, so the first and third rows include the image block and the
        // middle one does not.
        repeat(3) { idx ->
            PostSkeletonRow(hasImage = idx != 1)
        }
    }
}

/**
 * Home feed skeleton without the header row.
 */
@Composable
fun HomeFeedSkeleton(modifier: Modifier = Modifier) {
    // This reuses the home layout and only turns off the header row, which also switches the top
    // padding to 8 dp.
    HomeSkeleton(modifier, showHeaderRow = false)
}

/**
 * Lays out one feed post placeholder: a round avatar next to a column of name and text lines, an
 * optional image frame and three action stubs.
 */
@Composable
private fun PostSkeletonRow(hasImage: Boolean) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Avatar
        SkeletonBox(Modifier.size(34.dp), CircleShape)
        // The weight gives this column all the row width left after the 34 dp avatar, which the
        // fractional widths below are measured against.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        ) {
            SkeletonBox(Modifier.height(12.dp).width(92.dp), RoundedCornerShape(4.dp))
            Spacer(Modifier.height(9.dp))
            // The fractions 0.92 and 0.58 give the two text lines uneven lengths, like a short
            // paragraph.
            SkeletonBox(Modifier.fillMaxWidth(0.92f).height(14.dp), RoundedCornerShape(4.dp))
            Spacer(Modifier.height(6.dp))
            SkeletonBox(Modifier.fillMaxWidth(0.58f).height(14.dp), RoundedCornerShape(4.dp))

            if (hasImage) {
                Spacer(Modifier.height(10.dp))
                SkeletonBox(
                    Modifier.fillMaxWidth().height(152.dp),
                    RoundedCornerShape(12.dp)
                )
            }

            // This spacer is always added, so the action row keeps the same gap whether or not the
            // image is present.
            Spacer(Modifier.height(12.dp))
            // Action placeholders
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                repeat(3) {
                    SkeletonBox(Modifier.height(12.dp).width(44.dp), RoundedCornerShape(4.dp))
                }
            }
        }
    }
}

/**
 * Topics skeleton: two sections, each a header strip plus four category rows.
 */
@Composable
fun TopicsSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each repeat adds its children directly to the Column, so every spacer, header and row
        // also gets the 10 dp spacedBy gap. The extra 8 dp spacer widens the space before each
        // section header.
        repeat(2) {
            Spacer(Modifier.height(8.dp))
            SkeletonBox(Modifier.height(13.dp).width(56.dp), RoundedCornerShape(4.dp))
            repeat(4) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SkeletonBox(Modifier.size(40.dp), RoundedCornerShape(12.dp))
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        SkeletonBox(Modifier.height(14.dp).width(120.dp), RoundedCornerShape(4.dp))
                        Spacer(Modifier.height(7.dp))
                        SkeletonBox(Modifier.height(11.dp).width(150.dp), RoundedCornerShape(4.dp))
                    }
                    // CircleShape on a 52 by 26 dp box rounds it into a pill.
                    SkeletonBox(Modifier.height(26.dp).width(52.dp), CircleShape)
                }
            }
        }
    }
}

/**
 * Post detail skeleton: title, author row, body lines, a media frame and two comment rows.
 */
@Composable
fun PostDetailSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title
        SkeletonBox(Modifier.fillMaxWidth(0.7f).height(26.dp), RoundedCornerShape(6.dp))
        Spacer(Modifier.height(6.dp))
        // Author row
        Row(verticalAlignment = Alignment.CenterVertically) {
            SkeletonBox(Modifier.size(40.dp), CircleShape)
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                SkeletonBox(Modifier.height(13.dp).width(104.dp), RoundedCornerShape(4.dp))
                Spacer(Modifier.height(6.dp))
                SkeletonBox(Modifier.height(11.dp).width(132.dp), RoundedCornerShape(4.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Only the last of the four body lines is shortened to 45 percent width, so the block
        // reads as an ending paragraph.
        repeat(4) { idx ->
            SkeletonBox(
                Modifier
                    .fillMaxWidth(if (idx == 3) 0.45f else 1f)
                    .height(14.dp),
                RoundedCornerShape(4.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(220.dp), RoundedCornerShape(14.dp))
        Spacer(Modifier.height(20.dp))
        SkeletonBox(Modifier.height(16.dp).width(112.dp), RoundedCornerShape(4.dp))
        // Each comment row's 16 dp top padding adds to the column's 12 dp spacing, separating the
        // comments more widely than the body lines.
        repeat(2) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                SkeletonBox(Modifier.size(32.dp), CircleShape)
                Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                    SkeletonBox(Modifier.height(12.dp).width(80.dp), RoundedCornerShape(4.dp))
                    Spacer(Modifier.height(8.dp))
                    SkeletonBox(Modifier.fillMaxWidth(0.75f).height(13.dp), RoundedCornerShape(4.dp))
                }
            }
        }
    }
}
