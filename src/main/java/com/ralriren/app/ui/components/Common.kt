/*
 * Shared Compose building blocks for the app's glass-styled screens: an animated backdrop, a card,
 * an avatar, chips, buttons, a top bar, list rows and empty/error placeholders. Except for
 * InteractionItem, every composable that draws reads its colours from LocalGlassStyle.current, so
 * all of them restyle together when that local changes. Each clickable element here passes its own
 * remembered MutableInteractionSource and indication = null, so taps show no ripple. Larger pieces
 * are built from smaller ones: GlassTopBar uses GlassIconButton, and ErrorState is just EmptyState
 * with a retry button.
 */
package com.ralriren.app.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.R
import com.ralriren.app.ui.api.rememberRemoteBitmap
import com.ralriren.app.ui.theme.LocalGlassStyle

/**
 * Built once on first access and then shared. The path is a rounded rectangle from (2,2) to
 * (22,18), with corners of radius about 2 and a triangular tail running down to (10,22), in a
 * 24×24 viewport.
 */
val CommentIcon: ImageVector by lazy {
    ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(20f, 2f); horizontalLineTo(4f); curveTo(2.9f, 2f, 2f, 2.9f, 2f, 4f)
            verticalLineTo(16f); curveTo(2f, 17.1f, 2.9f, 18f, 4f, 18f); horizontalLineTo(7f)
            // The tail leaves the bottom edge at x=7, reaches its point at (10,22) and comes back
            // up at x=13.
            lineTo(10f, 22f); lineTo(13f, 18f); horizontalLineTo(20f); curveTo(21.1f, 18f, 22f, 17.1f, 22f, 16f)
            verticalLineTo(4f); curveTo(22f, 2.9f, 21.1f, 2f, 20f, 2f); close()
        }
    }.build()
}

@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    // Both drift values come from one infinite transition. drift1 runs 0→1 over 11 s and drift2
    // runs 1→0 over 14 s, and RepeatMode.Reverse makes each ping-pong instead of jumping back.
    // Because the periods differ, the blobs' combined layout takes a long time to repeat.
    val transition = rememberInfiniteTransition(label = "aurora")
    val drift1 by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(11_000, easing = LinearEasing), RepeatMode.Reverse), label = "drift1")
    val drift2 by transition.animateFloat(1f, 0f, infiniteRepeatable(tween(14_000, easing = LinearEasing), RepeatMode.Reverse), label = "drift2")

    // The vertical gradient fills the whole area, and the three glow circles stack on top of it
    // from the top-left corner. style.glowColors must have at least three entries, or indexing
    // throws.
    Box(modifier.fillMaxSize().background(Brush.verticalGradient(style.backgroundColors))) {
        // Offset moves linearly with drift1. At 0 the circle sits at (-70,-90) dp, and at 1 it
        // sits at (-30,-20) dp, partly off-screen. Alpha 0.4 makes this the strongest glow.
        Box(
            Modifier
                .size(400.dp)
                .offset(x = (-70).dp + (40f * drift1).dp, y = (-90).dp + (70f * drift1).dp)
                .background(Brush.radialGradient(listOf(style.glowColors[0].copy(alpha = .4f), Color.Transparent)), CircleShape)
        )
        // drift2 starts at 1, so this circle begins at (250,310) dp and drifts back toward
        // (220,260) dp.
        Box(
            Modifier
                .size(320.dp)
                .offset(x = 220.dp + (30f * drift2).dp, y = 260.dp + (50f * drift2).dp)
                .background(Brush.radialGradient(listOf(style.glowColors[1].copy(alpha = .28f), Color.Transparent)), CircleShape)
        )
        // x follows drift1 and y follows drift2. Since the two have different periods, this circle
        // traces a looping path rather than a straight line.
        Box(
            Modifier
                .size(360.dp)
                .offset(x = (-40).dp + (50f * drift1).dp, y = 520.dp + (40f * drift2).dp)
                .background(Brush.radialGradient(listOf(style.glowColors[2].copy(alpha = .32f), Color.Transparent)), CircleShape)
        )
    }
}

/**
 * Returns the full PaddingValues of the status-bar insets, not only the top side.
 */
@Composable
fun statusBarsTopPadding(): PaddingValues =
    WindowInsets.statusBars.asPaddingValues()

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    val style = LocalGlassStyle.current
    // Clip comes before background, so the fill is cut to the shape. The border is then drawn
    // along the same shape.
    Column(
        modifier
            .clip(shape)
            .background(style.cardBackground)
            .border(1.dp, style.cardBorder, shape)
    ) {
        content()
    }
}

@Composable
fun Avatar(
    name: String = "",
    size: Dp = 44.dp,
    modifier: Modifier = Modifier,
    avatarUrl: String = "",
    localBitmap: Bitmap? = null,
    onClick: (() -> Unit)? = null
) {
    // Only URLs beginning with "http" reach the remote loader. Any other value is replaced with an
    // empty string first.
    val safeUrl = if (avatarUrl.startsWith("http")) avatarUrl else ""
    val remoteBitmap = rememberRemoteBitmap(safeUrl, 256)
    // A supplied localBitmap always wins. The remote result is used only when localBitmap is null,
    // and the guest drawable only when both are null.
    val avatarBitmap = localBitmap ?: remoteBitmap
    // The avatar becomes clickable only when onClick is given. Either way it is clipped to a
    // circle.
    val avatarModifier = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        modifier.clip(CircleShape).clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    } else {
        modifier.clip(CircleShape)
    }

    // size is applied after the caller's modifier. The gradient shows behind transparent areas of
    // the image and around the padded placeholder.
    Box(
        avatarModifier
            .size(size)
            .background(Brush.linearGradient(listOf(Color(0xFF2A8694), Color(0xFF1E4E86)))),
        contentAlignment = Alignment.Center
    ) {
        if (avatarBitmap != null) {
            Image(
                bitmap = avatarBitmap.asImageBitmap(),
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // The placeholder is inset by 10% of size, e.g. 4.4 dp on a 44 dp avatar. The SrcIn
            // tint keeps the drawable's shape but paints it near-white. A blank name falls back to
            // a fixed description.
            Image(
                painter = painterResource(R.drawable.avatar_guest),
                contentDescription = name.ifBlank { "默认头像" },
                modifier = Modifier.fillMaxSize().padding(size * 0.1f),
                contentScale = ContentScale.Crop,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.95f), BlendMode.SrcIn)
            )
        }
    }
}

@Composable
fun SectionHeader(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    Column(modifier) {
        Text(title, color = style.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // Only null hides the subtitle. An empty string still adds a Text.
        if (subtitle != null) {
            Text(subtitle, color = style.textSecondary, fontSize = 13.sp)
        }
    }
}

@Composable
fun CategoryChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    // Selected chips get the accent fill, a transparent border and white semibold text. Unselected
    // chips get the card fill, the card border and secondary-colour text.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (selected) style.accent else style.cardBackground)
            .border(1.dp, if (selected) Color.Transparent else style.cardBorder, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(
            text,
            color = if (selected) Color.White else style.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

@Composable
fun FollowButton(following: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    // The styling is the reverse of CategoryChip. Following shows an outlined, transparent pill,
    // while not following shows a filled accent pill. The label text switches on the same flag.
    Box(
        modifier
            .clip(CircleShape)
            .background(if (following) Color.Transparent else style.accent)
            .border(1.dp, if (following) style.cardBorder else Color.Transparent, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(
            if (following) "已关注" else "+ 关注",
            color = if (following) style.textSecondary else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun GlassIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    tint: Color? = null,
    contentDescription: String? = null
) {
    val style = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    // Padding is applied after size, so a 40 dp button leaves 24 dp inside, and the 22 dp icon is
    // centred there. With a custom size of 32 dp, only 16 dp is left for the 22 dp icon.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(style.cardBackground)
            .border(1.dp, style.cardBorder, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(22.dp),
            tint = tint ?: style.textPrimary
        )
    }
}

@Composable
fun GlassTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    val style = LocalGlassStyle.current
    // Padding comes before height(46.dp), so 46 dp is the content height and the padding adds to
    // it. For example, a 24 dp status bar gives a 30 dp top inset and a total row height of 30 +
    // 46 + 8 = 84 dp.
    val topPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 6.dp

    Row(
        modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = topPadding, end = 8.dp, bottom = 8.dp)
            .height(46.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left icon
        Box(Modifier.width(40.dp)) {
            // The 40 dp slot is kept even when onBack is null, so the title does not jump sideways
            // between screens with and without a back button.
            if (onBack != null) {
                GlassIconButton(Icons.Filled.ArrowBack, onBack, contentDescription = "返回")
            }
        }
        // Center title
        Spacer(Modifier.weight(1f))
        // Two equal weight(1f) spacers centre the title in the space between the left slot and the
        // trailing row. If the trailing content is wider than 40 dp, the title sits left of the
        // true centre.
        Text(
            text = title,
            color = style.textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        Spacer(Modifier.weight(1f))
        // Right icons
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Trailing content is laid out in its own row with 8 dp gaps and is pushed to the
            // right edge by the spacer before it.
            trailing()
        }
    }
}

@Composable
fun InteractionItem(icon: ImageVector, count: Int, tint: Color, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Unlike the other components here, this one takes its colour only from tint, which colours
    // both the icon and the count. The count is printed as a plain integer with no abbreviation.
    Row(
        Modifier
            .clip(CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(17.dp), tint = tint)
        Spacer(Modifier.width(5.dp))
        Text(count.toString(), color = tint, fontSize = 12.sp)
    }
}

@Composable
fun MenuItem(
    title: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null
) {
    val style = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = style.accent)
        Spacer(Modifier.width(12.dp))
        // weight(1f) makes the title take all leftover width, which pins the trailing slot to the
        // right edge.
        Text(title, color = style.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // A supplied trailing composable fully replaces the default chevron.
        if (trailing != null) trailing() else Icon(AppIcons.chevronRight, null, Modifier.size(16.dp), tint = style.textSecondary)
    }
}

/** Centred icon, title and optional subtitle and button, for a list or page with nothing to show. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    buttonText: String? = null,
    onButton: (() -> Unit)? = null
) {
    val style = LocalGlassStyle.current
    Column(
        modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(icon, null, Modifier.size(44.dp), tint = style.textSecondary)
        Spacer(Modifier.height(12.dp))
        Text(title, color = style.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // The 6 dp gap is added only together with the subtitle, so an empty state without one has
        // no stray spacing.
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = style.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // The button appears only when both the text and the callback are non-null. Either one
        // alone shows nothing.
        if (buttonText != null && onButton != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                buttonText,
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(style.accent)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onButton)
                    .padding(horizontal = 20.dp, vertical = 9.dp)
            )
        }
    }
}

/** The error message with a "重试" button. */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit) =
    EmptyState(AppIcons.Topic.bug, message, buttonText = "重试", onButton = onRetry)
