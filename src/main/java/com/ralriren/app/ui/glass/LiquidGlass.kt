package com.ralriren.app.ui.glass

import android.os.Build
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.theme.GlassStyle
import com.ralriren.app.ui.theme.LocalGlassStyle

/**
 * Hosts screen content **floating beneath** a translucent glass bar: the
 * content keeps its own opaque background all the way to the bottom edge (so
 * scrollable content is never visually cut off / "occluded"), while the bar
 * is drawn above it and *blurs* the content scrolling behind it through
 * [glass].
 *
 * On API 33+ the screen is captured into a [GraphicsLayer] and blurred under
 * the bar with `RenderEffect`/`BlurEffect`. Below 33 the bar falls back to the
 * translucent glass tint.
 *
 * @param glass composable rendered *above* the content, sized+aligned by this
 * host as the floating bottom bar.
 */
@Composable
fun LiquidGlassHost(
    modifier: Modifier = Modifier,
    shape: Shape = LiquidGlassDefaults.shape,
    height: Dp = LiquidGlassDefaults.height,
    bottomMargin: Dp = LiquidGlassDefaults.bottomMargin,
    horizontalMargin: Dp = LiquidGlassDefaults.horizontalMargin,
    blurRadius: Float = LiquidGlassDefaults.BlurRadiusPx,
    glass: @Composable (Modifier) -> Unit,
    content: @Composable () -> Unit,
) {
    val contentLayer = rememberGraphicsLayer()
    val density = LocalDensity.current
    val bottomInset = with(density) { bottomMargin.toPx() }
    // Half the height as corner radius makes fully rounded ends. The blur clip is built from these
    // pixel values, not from the shape parameter.
    val capsuleRadius = with(density) { (height / 2f).toPx() }
    val heightPx = with(density) { height.toPx() }
    val horizontalMarginPx = with(density) { horizontalMargin.toPx() }

    // The insets are applied here, so bottomMargin is measured above the system navigation bar.
    Box(modifier.fillMaxSize().navigationBarsPadding()) {
        // Screen content, recorded into the layer for the blur and drawn
        // normally as well. The content manages its own background and bottom
        // padding (so scrollable lists can scroll *under* the glass bar).
        Box(
            Modifier.fillMaxSize().drawWithContent {
                if (size.width > 0f && size.height > 0f) {
                    // Records the content into contentLayer as the blur source. Recording is
                    // skipped while either dimension is zero, so the layer may be empty until the
                    // first real layout.
                    contentLayer.record(
                        this,
                        this.layoutDirection,
                        IntSize(size.width.toInt(), size.height.toInt()),
                    ) { this@drawWithContent.drawContent() }
                }
                // Draws the content a second time, to the screen. The recording alone shows
                // nothing.
                drawContent()
            },
        ) { content() }

        // Glass bar slot. On API 33+ draw the blurred content beneath the
        // capsule; on older APIs fall back to a translucent capsule tint.
        if (Build.VERSION.SDK_INT >= 33) {
            // Fills the whole host so the layer is drawn at the same coordinates it was recorded
            // at.
            Box(
                Modifier.fillMaxSize()
                    .graphicsLayer {
                        // The blur applies to this box's own output, which is already clipped to
                        // the capsule, so the edges feather outward by about blurRadius px. Decal
                        // treats samples outside the bounds as transparent rather than stretching
                        // edge pixels.
                        renderEffect = BlurEffect(
                            blurRadius, blurRadius, TileMode.Decal,
                        )
                    }
                    .drawWithContent {
                        // Clip the blurred copy to the capsule footprint.
                        val top = size.height - bottomInset - heightPx
                        // Worked example: with size.height = 2000 px, bottomInset = 48 px and
                        // heightPx = 168 px, the capsule spans y 1784..1952 and is inset
                        // horizontalMarginPx on each side. This must stay in step with the padding
                        // and height given to the glass slot below, or the blur and the bar
                        // separate.
                        val pathSlot = Path().apply {
                            addRoundRect(
                                RoundRect(
                                    left = horizontalMarginPx,
                                    top = top,
                                    right = size.width - horizontalMarginPx,
                                    bottom = size.height - bottomInset,
                                    topLeftCornerRadius = CornerRadius(capsuleRadius),
                                    topRightCornerRadius = CornerRadius(capsuleRadius),
                                    bottomRightCornerRadius = CornerRadius(capsuleRadius),
                                    bottomLeftCornerRadius = CornerRadius(capsuleRadius),
                                ),
                            )
                        }
                        // Canvas state is saved and restored in finally, so the capsule clip
                        // cannot leak into later drawing even if drawLayer throws. The draw size
                        // is put back with it.
                        val cd = drawContext
                        val previousSize = cd.size
                        cd.canvas.save()
                        try {
                            cd.transform.clipPath(
                                pathSlot,
                                ClipOp.Intersect,
                            )
                            // The content box comes earlier in this Box, so it draws first. By
                            // this point the layer holds the current frame's content.
                            drawLayer(contentLayer)
                        } finally {
                            cd.canvas.restore()
                            cd.size = previousSize
                        }
                    },
            )
        } else {
            // Below API 33 no blur is drawn. This tinted capsule uses the same margins, height and
            // shape as the glass slot.
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .padding(
                        start = horizontalMargin,
                        end = horizontalMargin,
                        bottom = bottomMargin,
                    )
                    .fillMaxWidth()
                    .height(height)
                    .clip(shape)
                    .background(LocalGlassStyle.current.fallbackTint),
            )
        }

        // The glass slot gets the same geometry as the blur clip above.
        glass(
            Modifier.align(Alignment.BottomCenter)
                .padding(
                    start = horizontalMargin,
                    end = horizontalMargin,
                    bottom = bottomMargin,
                )
                .fillMaxWidth()
                .height(height),
        )
    }
}

@Composable
fun LiquidGlassNavBar(
    selected: NavTab,
    onSelect: (NavTab) -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = LiquidGlassDefaults.shape,
) {
    val gs = LocalGlassStyle.current
    Box(
        modifier
            .shadow(
                elevation = 20.dp,
                shape = shape,
                clip = false,
                ambientColor = Color.Black.copy(0.45f),
                spotColor = Color.Black.copy(0.45f),
            )
            .clip(shape)
            .drawWithContent {
                // The glass is painted first so the lens and the items draw on top of it. The clip
                // comes before this, so the material stays inside the shape while the unclipped
                // shadow still shows.
                drawGlassMaterial(gs)
                drawContent()
            },
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // With a 360 dp width, each slot is 120 dp and the Topics lens sits at x = 120 + (120
            // - 64) / 2 = 148 dp. The divisor 3 matches the three NavTab entries that NavItem's
            // exhaustive when covers.
            val slotWidth = maxWidth / 3f
            val indicatorWidth = 64.dp
            // The vertical offset is computed from the bar's measured height, so the lens stays
            // centred at any height.
            val indicatorHeight = 44.dp
            // Animate the lens x-position between tab slots.
            val indicatorX by animateDpAsState(
                targetValue = slotWidth * selected.ordinal + (slotWidth - indicatorWidth) / 2f,
                animationSpec = spring(dampingRatio = 0.55f, stiffness = 400f),
                label = "indicatorX",
            )
            // Specular lens drawn behind the items, centered vertically.
            Box(
                Modifier.offset(
                    x = indicatorX,
                    y = (maxHeight - indicatorHeight) / 2f,
                )
                    .width(indicatorWidth)
                    .height(indicatorHeight)
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                gs.specular.copy(alpha = 0.28f),
                                gs.specular.copy(alpha = 0.10f),
                            ),
                        ),
                    ),
            )
            // Each item takes weight 1, giving equal slots whose centres line up with the lens
            // slots computed above.
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                NavTab.entries.forEach { tab ->
                    NavItem(
                        tab = tab,
                        selected = tab == selected,
                        onClick = { onSelect(tab) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Tab item: bouncy scale on select; selected uses the style's navSelected color, unselected navUnselected.
 */
@Composable
private fun NavItem(
    tab: NavTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val gs = LocalGlassStyle.current
    // A damping ratio of 0.35 overshoots past 1.12 before settling, which makes the bounce.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.12f else 1.0f,
        animationSpec = spring(dampingRatio = 0.35f, stiffness = 1500f),
        label = "itemScale",
    )
    // Icon and label color follow the selection state.
    val tint = if (selected) gs.navSelected else gs.navUnselected

    // The when has no else branch, so adding a NavTab entry fails to compile until it gets an icon
    // here.
    val icon = when (tab) {
        NavTab.Home -> if (selected) Icons.Filled.Home else Icons.Outlined.Home
        NavTab.Topics -> if (selected) Icons.Filled.List else Icons.Outlined.List
        NavTab.Profile -> if (selected) Icons.Filled.Person else Icons.Outlined.Person
    }

    // No indication is passed, so taps show no ripple. The sliding lens is the only press
    // feedback.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = tab.label,
            modifier = Modifier.size(24.dp).scale(scale),
            tint = tint,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            text = tab.label,
            color = tint,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Glass material: tint + vertical gradient + top specular highlight + edge strokes.
 */
private fun DrawScope.drawGlassMaterial(gs: GlassStyle) {
    // The layers are painted in order, each over the last: tint, top sheen, top shade, diagonal
    // sweep, side edges, bottom shadow.
    val w = size.width
    val h = size.height

    // Base translucent frosted fill (keeps light content behind the glass readable).
    drawRect(color = gs.tint)

    // Top specular highlight band — a bright sheen across the upper edge (liquid light).
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(gs.edgeHighlight, Color.Transparent),
            startY = 0f, endY = 1.5.dp.toPx(),
        ),
        topLeft = Offset.Zero,
        size = Size(w, 1.5.dp.toPx()),
    )

    // Subtle darker band along the top, fading downward, for depth.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Black.copy(alpha = 0.20f), Color.Transparent),
            startY = 0f, endY = 14.dp.toPx(),
        ),
        topLeft = Offset.Zero,
        size = Size(w, 14.dp.toPx()),
    )

    // Faint diagonal specular sweep — the liquid surface catching light.
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(
                Color.Transparent,
                gs.specular.copy(alpha = 0.08f),
                gs.specular.copy(alpha = 0.16f),
                gs.specular.copy(alpha = 0.06f),
                Color.Transparent,
            ),
            start = Offset(0f, h * 0.10f),
            end = Offset(w, h * 0.10f + h * 0.42f),
        ),
        topLeft = Offset(0f, h * 0.10f),
        size = Size(w, h * 0.42f),
    )

    // Glass thickness: lighter at left and right edges.
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(gs.edgeHighlight.copy(alpha = 0.35f), Color.Transparent),
            startX = 0f, endX = 2.dp.toPx(),
        ),
        topLeft = Offset.Zero,
        size = Size(2.dp.toPx(), h),
    )
    // This mirrors the left edge stroke, fading from transparent to the highlight over the last 2
    // dp.
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, gs.edgeHighlight.copy(alpha = 0.35f)),
            startX = w - 2.dp.toPx(), endX = w,
        ),
        topLeft = Offset(w - 2.dp.toPx(), 0f),
        size = Size(2.dp.toPx(), h),
    )

    // Bottom edge: dark contact shadow (no light spill).
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)),
            startY = h - 6.dp.toPx(), endY = h,
        ),
        topLeft = Offset(0f, h - 6.dp.toPx()),
        size = Size(w, 6.dp.toPx()),
    )
}
