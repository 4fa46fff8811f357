package com.ralriren.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * App 内统一的图标集（24x24 网格）。
 * 统一通过 [buildIcon] 转成 Compose [ImageVector] 使用，避免每处重复声明。
 *
 * 调用方式：`Icon(AppIcons.Bookmark, contentDescription = ..., ...)`。
 */
@Suppress("unused")
object AppIcons {
    /**
     * Each icon here is built once, when its object is first used, and that one ImageVector is
     * then shared by every caller.
     */
    val Bookmark: ImageVector = buildIcon {
        moveTo(6f, 3f); lineTo(18f, 3f); lineTo(18f, 21f); lineTo(12f, 16.5f); lineTo(6f, 21f); close()
    }

    val Eye: ImageVector = buildIcon(
        { ovalRect(2f, 9f, 22f, 15f); ovalRectRev(8.5f, 10.5f, 15.5f, 13.5f) },
        { ovalRect(9.5f, 10.5f, 14.5f, 13.5f) },
    )

    val Calendar: ImageVector = buildIcon {
        roundRect(4f, 5f, 20f, 21f, 3f)
        // The rings span y 2–6 and overlap the body top at y 5 by one unit, so they stay joined to
        // it.
        rect(8f, 2f, 9.5f, 6f); rect(14.5f, 2f, 16f, 6f)
        rect(7f, 11f, 17f, 12.2f); rect(7f, 15f, 17f, 16.2f)
    }

    val Group: ImageVector = buildIcon {
        // Each head ends one unit above its body (11 against 12, 12 against 13), which leaves a
        // visible gap.
        ovalRect(4f, 4f, 11f, 11f); roundRect(2f, 12f, 13f, 21f, 4f)
        ovalRect(13f, 5f, 20f, 12f); roundRect(11f, 13f, 22f, 22f, 4f)
    }

    val Camera: ImageVector = buildIcon {
        roundRect(3f, 7f, 21f, 20f, 3f)
        rect(8f, 4f, 16f, 8f)
        ovalRect(9f, 10f, 15f, 16f)
    }

    val Moon: ImageVector = buildIcon { ovalRect(4f, 3f, 20f, 21f); ovalRectRev(11f, 1f, 23f, 15f) }

    val Sun: ImageVector = buildIcon {
        oval(12f, 12f, 4.6f, 4.6f)
        // i * 45f runs 0, 45, …, 315 for i = 0..7, giving eight evenly spaced rays. 360 is never
        // reached, so no ray is drawn twice.
        repeat(8) { i -> ray(12f, 12f, i * 45f, 7f, 11.6f, 0.9f) }
    }

    val ThemeAuto: ImageVector = buildIcon {
        oval(12f, 12f, 9f, 9f); ovalRev(12f, 12f, 6.8f, 6.8f); halfDiscRight(12f, 12f, 6.8f)
    }

    val Shield: ImageVector = buildIcon { shieldShape(this) }

    val Globe: ImageVector = buildIcon { ovalRect(3f, 3f, 21f, 21f); rect(3f, 11f, 21f, 13f); ovalRect(9f, 3f, 15f, 21f) }

    val Logout: ImageVector = buildIcon {
        rect(5f, 4f, 13f, 20f)
        moveTo(13f, 12f); lineTo(19f, 12f); lineTo(16f, 9f); lineTo(21f, 12f); lineTo(16f, 15f); lineTo(19f, 12f); close()
    }

    val Verified: ImageVector = buildIcon { ovalRect(3f, 3f, 21f, 21f); checkRev(this) }

    val Save: ImageVector = buildIcon { rect(4f, 3f, 20f, 21f); rect(8f, 3f, 16f, 10f); rect(11f, 12f, 17f, 19f) }

    val ChevronRight: ImageVector = buildIcon {
        moveTo(9f, 5f); lineTo(15f, 12f); lineTo(9f, 19f); lineTo(11f, 19f); lineTo(17f, 12f); lineTo(11f, 5f); close()
    }

    val Block: ImageVector = buildIcon {
        ovalRect(3f, 3f, 21f, 21f)
        moveTo(6f, 7f); lineTo(8f, 5f); lineTo(19f, 16f); lineTo(17f, 18f); close()
    }

    val Flag: ImageVector = buildIcon {
        rect(6f, 3f, 8f, 21f)
        moveTo(8f, 4f); lineTo(19f, 7f); lineTo(8f, 11f); close()
    }

    val Comment: ImageVector = commentIcon

    val Check: ImageVector = buildIcon {
        moveTo(4f, 12f); lineTo(9f, 17f); lineTo(20f, 6f); lineTo(17.5f, 3.5f); lineTo(9f, 14.5f); lineTo(6.5f, 12f); close()
    }

    val Chart: ImageVector = buildIcon {
        // The bars are 4.5 wide with 1.75 gaps (3.5–8, 9.75–14.25, 16–20.5) and share the 20.5
        // baseline.
        rect(3.5f, 13f, 8f, 20.5f); rect(9.75f, 6f, 14.25f, 20.5f); rect(16f, 10f, 20.5f, 20.5f)
    }

    /** 话题/标签图标：每个话题各用一个形状，确保视觉上彼此区分。 */
    object Topic {
        /** Android：机器人 */
        val Android: ImageVector = buildIcon {
            roundRect(4f, 6f, 20f, 18f, 4f)
            // The antennae reach down to y 7 and overlap the body, which starts at y 6.
            rect(7f, 2f, 8.5f, 7f); rect(15.5f, 2f, 17f, 7f)
        }
        /** Compose：六边形 */
        val Compose: ImageVector = buildIcon {
            hexagon(12f, 2f, 20f, 7f, 20f, 17f, 12f, 22f, 4f, 17f, 4f, 7f)
        }
        /** Build：齿轮 */
        val Build: ImageVector = buildIcon {
            ovalRect(7f, 7f, 17f, 17f)
            rect(10.5f, 2.5f, 13.5f, 7f)
            rect(10.5f, 17f, 13.5f, 21.5f)
            rect(2.5f, 10.5f, 7f, 13.5f)
            rect(17f, 10.5f, 21.5f, 13.5f)
            ovalRectRev(10f, 10f, 14f, 14f)
        }
        /** Bug：甲虫 */
        val Bug: ImageVector = buildIcon {
            ovalRect(7f, 9f, 17f, 17f)
            ovalRect(10f, 4f, 14f, 8f)
            rect(6.5f, 12f, 8f, 18f); rect(16f, 12f, 17.5f, 18f)
            rect(8.5f, 13f, 10f, 19f); rect(14f, 13f, 15.5f, 19f)
        }
        /** Palette：画笔 */
        val Palette: ImageVector = buildIcon {
            moveTo(4f, 16f); lineTo(15f, 5f); lineTo(18f, 8f); lineTo(7f, 19f); close()
            moveTo(15f, 5f); lineTo(20f, 3f); lineTo(19f, 8f); close()
        }
        /** Shield：盾牌 + 勾 */
        val Shield: ImageVector = buildIcon { shieldShape(this); checkRev(this) }
        /** Flash：闪电 */
        val Flash: ImageVector = buildIcon {
            moveTo(13f, 2f); lineTo(5f, 13f); lineTo(11f, 13f); lineTo(9f, 22f); lineTo(19f, 10f); lineTo(13f, 10f); close()
        }
        /** Coffee：咖啡杯 */
        val Coffee: ImageVector = buildIcon {
            roundRect(5f, 8f, 17f, 20f, 3f)
            // The steam ends at y 7 and y 6, above the cup top at y 8, so it floats free of the
            // cup.
            rect(8.5f, 3f, 10f, 7f); rect(13f, 2f, 14.5f, 6f)
        }
    }
}
