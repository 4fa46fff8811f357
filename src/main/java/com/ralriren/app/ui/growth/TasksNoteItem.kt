/*
 * Draws a small footnote: a short vertical gap followed by dimmed secondary text.
 */
package com.ralriren.app.ui.growth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.theme.GlassStyle

@Composable
internal fun TasksNoteItem(@Suppress("UNUSED_PARAMETER") lazyItemScope: LazyItemScope, style: GlassStyle) {
    // The 4 dp spacer separates the note from whatever comes before it in the same item.
    Spacer(Modifier.height(4.dp))
    // The theme's secondary text color is drawn at 65% alpha, so the note reads quieter than the
    // surrounding content.
    Text(
        "奖励在达标时自动发放，这里只是补领入口；升级后可在「勋章」查看新成就。",
        fontSize = 11.sp,
        color = style.textSecondary.copy(alpha = 0.65f),
        lineHeight = 17.sp
    )
}
