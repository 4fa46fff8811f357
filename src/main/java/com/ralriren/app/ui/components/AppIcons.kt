/*
 * Builds the icons of AppIcons as vals from small PathBuilder helpers drawing on a 24x24 viewport.
 * Each icon passes one or more lambdas to buildIcon, which turns each lambda into one black-filled
 * path of a 24dp ImageVector. The helpers add closed subpaths, and their winding direction decides
 * whether an overlapping shape adds area or cuts a hole under the default NonZero fill. The
 * vectors are built when AppIcons, or its nested Topic object, is first accessed, and callers then
 * share the same instances.
 */
package com.ralriren.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * App 内统一的图标集（24x24 网格）。
 * 统一通过 [buildIcon] 转成 Compose [ImageVector] 使用，避免每处重复声明。
 *
 * 调用方式：`Icon(AppIcons.bookmark, contentDescription = ..., ...)`。
 */
@Suppress("unused")
object AppIcons {
    val bookmark: ImageVector = buildIcon {
        moveTo(6f, 3f); lineTo(18f, 3f); lineTo(18f, 21f); lineTo(12f, 16.5f); lineTo(6f, 21f); close()
    }

    /**
     * Two lambdas make two paths. The first path draws the outer lid clockwise and a reversed
     * inner oval, leaving a ring. The pupil is a separate path, so that hole cannot cut it. Had
     * the pupil been in the first lambda, its clockwise oval would give winding 1 − 1 + 1 = 1 and
     * fill anyway, but only by that count.
     */
    val eye: ImageVector = buildIcon(
        { ovalRect(2f, 9f, 22f, 15f); ovalRectRev(8.5f, 10.5f, 15.5f, 13.5f) },
        { ovalRect(9.5f, 10.5f, 14.5f, 13.5f) },
    )

    val calendar: ImageVector = buildIcon {
        roundRect(4f, 5f, 20f, 21f, 3f)
        rect(8f, 2f, 9.5f, 6f); rect(14.5f, 2f, 16f, 6f)
        rect(7f, 11f, 17f, 12.2f); rect(7f, 15f, 17f, 16.2f)
    }

    val group: ImageVector = buildIcon {
        ovalRect(4f, 4f, 11f, 11f); roundRect(2f, 12f, 13f, 21f, 4f)
        ovalRect(13f, 5f, 20f, 12f); roundRect(11f, 13f, 22f, 22f, 4f)
    }

    val camera: ImageVector = buildIcon {
        roundRect(3f, 7f, 21f, 20f, 3f)
        rect(8f, 4f, 16f, 8f)
        ovalRect(9f, 10f, 15f, 16f)
    }

    val moon: ImageVector = buildIcon { ovalRect(4f, 3f, 20f, 21f); ovalRectRev(11f, 1f, 23f, 15f) }

    val sun: ImageVector = buildIcon {
        oval(12f, 12f, 4.6f, 4.6f)
        // The rays sit at 0°, 45°, … 315° and each runs from radius 7 to 11.6 at width 1.8. The
        // outer tip reaches x = 12 + 11.6 = 23.6, which stays inside the 24-unit viewport.
        repeat(8) { i -> ray(12f, 12f, i * 45f, 7f, 11.6f, 0.9f) }
    }

    val themeAuto: ImageVector = buildIcon {
        // The clockwise disc of radius 9 minus the reversed one of radius 6.8 leaves a ring.
        // Inside the hole, halfDiscRight adds winding +1 again, so the right half is filled and
        // the left half stays empty.
        oval(12f, 12f, 9f, 9f); ovalRev(12f, 12f, 6.8f, 6.8f); halfDiscRight(12f, 12f, 6.8f)
    }

    val shield: ImageVector = buildIcon { shieldShape(this) }

    val globe: ImageVector = buildIcon { ovalRect(3f, 3f, 21f, 21f); rect(3f, 11f, 21f, 13f); ovalRect(9f, 3f, 15f, 21f) }

    val logout: ImageVector = buildIcon {
        rect(5f, 4f, 13f, 20f)
        moveTo(13f, 12f); lineTo(19f, 12f); lineTo(16f, 9f); lineTo(21f, 12f); lineTo(16f, 15f); lineTo(19f, 12f); close()
    }

    /**
     * The clockwise circle has winding +1 and checkRev runs the other way, so the check is cut out
     * of the disc.
     */
    val verified: ImageVector = buildIcon { ovalRect(3f, 3f, 21f, 21f); checkRev(this) }

    val save: ImageVector = buildIcon { rect(4f, 3f, 20f, 21f); rect(8f, 3f, 16f, 10f); rect(11f, 12f, 17f, 19f) }

    val chevronRight: ImageVector = buildIcon {
        moveTo(9f, 5f); lineTo(15f, 12f); lineTo(9f, 19f); lineTo(11f, 19f); lineTo(17f, 12f); lineTo(11f, 5f); close()
    }

    val block: ImageVector = buildIcon {
        ovalRect(3f, 3f, 21f, 21f)
        moveTo(6f, 7f); lineTo(8f, 5f); lineTo(19f, 16f); lineTo(17f, 18f); close()
    }

    val flag: ImageVector = buildIcon {
        rect(6f, 3f, 8f, 21f)
        moveTo(8f, 4f); lineTo(19f, 7f); lineTo(8f, 11f); close()
    }

    val comment: ImageVector = CommentIcon

    val check: ImageVector = buildIcon {
        moveTo(4f, 12f); lineTo(9f, 17f); lineTo(20f, 6f); lineTo(17.5f, 3.5f); lineTo(9f, 14.5f); lineTo(6.5f, 12f); close()
    }

    val chart: ImageVector = buildIcon {
        rect(3.5f, 13f, 8f, 20.5f); rect(9.75f, 6f, 14.25f, 20.5f); rect(16f, 10f, 20.5f, 20.5f)
    }

    /** 话题/标签图标：每个话题各用一个形状，确保视觉上彼此区分。 */
    object Topic {
        /** Android：机器人 */
        val android: ImageVector = buildIcon {
            roundRect(4f, 6f, 20f, 18f, 4f)
            rect(7f, 2f, 8.5f, 7f); rect(15.5f, 2f, 17f, 7f)
        }
        /** Compose：六边形 */
        val compose: ImageVector = buildIcon {
            hexagon(12f, 2f, 20f, 7f, 20f, 17f, 12f, 22f, 4f, 17f, 4f, 7f)
        }
        /** Build：齿轮 */
        val build: ImageVector = buildIcon {
            ovalRect(7f, 7f, 17f, 17f)
            rect(10.5f, 2.5f, 13.5f, 7f)
            rect(10.5f, 17f, 13.5f, 21.5f)
            rect(2.5f, 10.5f, 7f, 13.5f)
            rect(17f, 10.5f, 21.5f, 13.5f)
            // The reversed circle punches the hub hole. It lies wholly inside the clockwise ring
            // disc, so its winding there is 0.
            ovalRectRev(10f, 10f, 14f, 14f)
        }
        /** Bug：甲虫 */
        val bug: ImageVector = buildIcon {
            ovalRect(7f, 9f, 17f, 17f)
            ovalRect(10f, 4f, 14f, 8f)
            rect(6.5f, 12f, 8f, 18f); rect(16f, 12f, 17.5f, 18f)
            rect(8.5f, 13f, 10f, 19f); rect(14f, 13f, 15.5f, 19f)
        }
        /** Palette：画笔 */
        val palette: ImageVector = buildIcon {
            moveTo(4f, 16f); lineTo(15f, 5f); lineTo(18f, 8f); lineTo(7f, 19f); close()
            moveTo(15f, 5f); lineTo(20f, 3f); lineTo(19f, 8f); close()
        }
        /** Shield：盾牌 + 勾 */
        val shield: ImageVector = buildIcon { shieldShape(this); checkRev(this) }
        /** Flash：闪电 */
        val flash: ImageVector = buildIcon {
            moveTo(13f, 2f); lineTo(5f, 13f); lineTo(11f, 13f); lineTo(9f, 22f); lineTo(19f, 10f); lineTo(13f, 10f); close()
        }
        /** Coffee：咖啡杯 */
        val coffee: ImageVector = buildIcon {
            roundRect(5f, 8f, 17f, 20f, 3f)
            rect(8.5f, 3f, 10f, 7f); rect(13f, 2f, 14.5f, 6f)
        }
    }
}

/** One solid path, built like [CommentIcon]: 24dp on the 24x24 viewport. */
private fun buildIcon(block: PathBuilder.() -> Unit): ImageVector = buildIcon(*arrayOf(block))

/** One path per lambda, so each lambda's shapes wind (and cut holes) only among themselves. */
private fun buildIcon(vararg paths: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
        // Each lambda becomes its own path, so winding counts never mix between lambdas. Every
        // path gets the same solid black fill.
        paths.forEach { path(fill = SolidColor(Color.Black), pathBuilder = it) }
    }.build()

// Shapes are drawn clockwise; the *Rev ones run counter-clockwise, so with the default NonZero fill
// they cut a hole where they lie inside a clockwise shape.
private fun PathBuilder.poly(vararg p: Float) {
    // Reads p as x,y pairs: the first pair starts the subpath and every later pair draws a line to
    // it. The array needs an even size of at least 2; an odd size makes p[i + 1] go out of bounds.
    moveTo(p[0], p[1]); for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1]); close()
}

/**
 * Visits top-left, top-right, bottom-right, bottom-left. With y pointing down, that order is
 * clockwise on screen.
 */
private fun PathBuilder.rect(l: Float, t: Float, r: Float, b: Float) = poly(l, t, r, t, r, b, l, b)

private fun PathBuilder.hexagon(vararg p: Float) = poly(*p)

private fun PathBuilder.roundRect(l: Float, t: Float, r: Float, b: Float, radius: Float) {
    // Starts just right of the top-left corner and goes round clockwise, one quarter arc per
    // corner. For roundRect(2f, 12f, 13f, 21f, 4f), the straight top edge runs from x 6 to 9.
    moveTo(l + radius, t); lineTo(r - radius, t); arcTo(radius, radius, 0f, false, true, r, t + radius)
    lineTo(r, b - radius); arcTo(radius, radius, 0f, false, true, r - radius, b)
    lineTo(l + radius, b); arcTo(radius, radius, 0f, false, true, l, b - radius)
    lineTo(l, t + radius); arcTo(radius, radius, 0f, false, true, l + radius, t); close()
}

private fun PathBuilder.oval(cx: Float, cy: Float, rx: Float, ry: Float, clockwise: Boolean = true) {
    moveTo(cx - rx, cy)
    // Two half-ellipse arcs from the left point to the right point and back close the full
    // ellipse. The same sweep flag on both keeps one direction all the way round.
    arcTo(rx, ry, 0f, false, clockwise, cx + rx, cy); arcTo(rx, ry, 0f, false, clockwise, cx - rx, cy); close()
}

private fun PathBuilder.ovalRev(cx: Float, cy: Float, rx: Float, ry: Float) = oval(cx, cy, rx, ry, clockwise = false)

/**
 * Converts bounds to a centre and radii. For example, ovalRect(2f, 9f, 22f, 15f) gives centre (12,
 * 12), rx 10 and ry 3.
 */
private fun PathBuilder.ovalRect(l: Float, t: Float, r: Float, b: Float) = oval((l + r) / 2, (t + b) / 2, (r - l) / 2, (b - t) / 2)

private fun PathBuilder.ovalRectRev(l: Float, t: Float, r: Float, b: Float) = ovalRev((l + r) / 2, (t + b) / 2, (r - l) / 2, (b - t) / 2)

/** A bar from radius r0 to r1 out of (cx, cy) at angleDeg (0 = right, clockwise), halfWidth each side. */
private fun PathBuilder.ray(cx: Float, cy: Float, angleDeg: Float, r0: Float, r1: Float, halfWidth: Float) {
    val a = Math.toRadians(angleDeg.toDouble())
    val dx = cos(a).toFloat(); val dy = sin(a).toFloat()
    // (nx, ny) is the direction vector turned a quarter turn and scaled to halfWidth. At 0°, dx =
    // 1 and dy = 0, which gives n = (0, −halfWidth). The sun's first ray then runs (19, 11.1) →
    // (23.6, 11.1) → (23.6, 12.9) → (19, 12.9), which is clockwise.
    val nx = dy * halfWidth; val ny = -dx * halfWidth
    poly(cx + dx * r0 + nx, cy + dy * r0 + ny, cx + dx * r1 + nx, cy + dy * r1 + ny,
        cx + dx * r1 - nx, cy + dy * r1 - ny, cx + dx * r0 - nx, cy + dy * r0 - ny)
}

private fun PathBuilder.halfDiscRight(cx: Float, cy: Float, r: Float) {
    // Arcs from the top point through the right side to the bottom point, and close() returns
    // along the vertical diameter, forming the right half.
    moveTo(cx, cy - r); arcTo(r, r, 0f, false, true, cx, cy + r); close()
}

private fun shieldShape(pb: PathBuilder) {
    // Runs clockwise from the top point: the right edge goes down to y 11, a cubic curves it to
    // the bottom tip at (12, 22), and a mirrored cubic and the left edge bring it back up.
    pb.moveTo(12f, 2f); pb.lineTo(20f, 5f); pb.lineTo(20f, 11f); pb.curveTo(20f, 16.5f, 16.5f, 20.5f, 12f, 22f)
    pb.curveTo(7.5f, 20.5f, 4f, 16.5f, 4f, 11f); pb.lineTo(4f, 5f); pb.close()
}

/** A check mark centred on (12, 12), counter-clockwise. */
private fun checkRev(pb: PathBuilder) = pb.poly(7.5f, 12.5f, 10.5f, 15.5f, 16.5f, 9.5f, 15f, 8f, 10.5f, 12.5f, 9f, 11f)
