/*
 * Settings screen whose only live state is the theme dropdown. Two remembered values, an open flag
 * and the layout coordinates of the appearance row, drive a popup menu. The row reports its
 * position through onGloballyPositioned, and SettingsScreen turns that into window coordinates for
 * the popup offset. ThemeMenuCard lists every ThemeMode and passes the picked one up through
 * onSetThemeMode before closing. Other rows forward string keys to onOpenAgreement or call
 * onLogout, and the caller owns the current theme and passes the new themeMode back in.
 */
package com.ralriren.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.GlassCard
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.MenuItem
import com.ralriren.app.ui.theme.LocalGlassStyle
import com.ralriren.app.ui.theme.ThemeMode

/**
 * 设置页：主题、通知、隐私政策、用户协议、语言、关于社区。
 *
 * @param onSetThemeMode 变更主题模式
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    themeMode: ThemeMode,
    onSetThemeMode: (ThemeMode) -> Unit,
    onLogout: () -> Unit = {},
    onOpenAgreement: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Toggled by the appearance row and cleared by the overlay, the popup's dismiss request or a
    // selection; it drives both the overlay and the menu animation.
    var themeExpanded by remember { mutableStateOf(false) }
    // Null until the appearance row is first laid out, so no popup can exist before then; it is
    // replaced on each reposition, such as when the column scrolls.
    var themeAnchor by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // A Box wraps the Column so the dismiss overlay and the popup can be stacked over the
    // scrolling content.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            GlassTopBar(title = "设置", onBack = onBack)
            GlassCard(modifier = Modifier.padding(16.dp)) {
                ThemeAppearanceRow(
                    mode = themeMode,
                    expanded = themeExpanded,
                    onClick = { themeExpanded = !themeExpanded },
                    onPositioned = { themeAnchor = it },
                )
            }
            Spacer(Modifier.height(12.dp))
            GlassCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                MenuItem(title = "通知", icon = Icons.Filled.Notifications, onClick = {})
                // The agreement rows pass fixed keys, "privacy" and "terms"; what each key opens
                // is decided by the caller.
                MenuItem(
                    title = "隐私政策",
                    icon = AppIcons.shield,
                    onClick = { onOpenAgreement("privacy") },
                )
                MenuItem(
                    title = "用户协议",
                    icon = AppIcons.bookmark,
                    onClick = { onOpenAgreement("terms") },
                )
                MenuItem(title = "语言", icon = AppIcons.globe, onClick = {})
                MenuItem(title = "关于社区", icon = Icons.Filled.Info, onClick = {})
            }
            Spacer(Modifier.height(12.dp))
            // A dedicated interaction source with indication null removes the ripple from the
            // logout button; its fill is the label's red at alpha 0x33, roughly 20% opacity.
            val logoutSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0x33FF4D6D))
                    .clickable(
                        interactionSource = logoutSource,
                        indication = null,
                        onClick = onLogout,
                    )
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "退出登录",
                    color = Color(0xFFFF4D6D),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // Composed after the Column, this transparent full-size layer sits on top and takes every
        // tap while the menu is open, closing it. Because it also covers the appearance row, a
        // second tap on the row hits this overlay rather than the row's toggle.
        if (themeExpanded) {
            val dismissSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.Transparent)
                    .clickable(
                        interactionSource = dismissSource,
                        indication = null,
                    ) { themeExpanded = false },
            )
        }
        // Once an anchor exists the Popup stays composed even while closed, so AnimatedVisibility
        // can play the exit animation instead of the menu vanishing at once.
        themeAnchor?.let { coords ->
            val bounds = coords.boundsInWindow()
            // The offset is the row's left and bottom edges in window pixels, truncated to Int.
            // For example, a row with left 48.7 and bottom 320.2 gives an offset of (48, 320) for
            // the menu's top-left corner.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(bounds.left.toInt(), bounds.bottom.toInt()),
                onDismissRequest = { themeExpanded = false },
            ) {
                // Enter and exit both anchor at TopStart, so the menu grows out of and shrinks
                // back toward the corner under the row; entry fades over 140 ms while expanding
                // over 160 ms, and exit uses 120 ms for both.
                AnimatedVisibility(
                    visible = themeExpanded,
                    enter = fadeIn(tween(140)) + expandIn(
                        animationSpec = tween(160),
                        expandFrom = Alignment.TopStart,
                    ),
                    exit = fadeOut(tween(120)) + shrinkOut(
                        animationSpec = tween(120),
                        shrinkTowards = Alignment.TopStart,
                    ),
                ) {
                    // The choice is reported before the menu closes; the check mark only moves
                    // once the caller passes the new themeMode back down.
                    ThemeMenuCard(
                        mode = themeMode,
                        onSelect = { selected ->
                            onSetThemeMode(selected)
                            themeExpanded = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Appearance row that shows the current mode's short label and reports its own coordinates on
 * every global layout pass so the popup can follow it.
 */
@Composable
private fun ThemeAppearanceRow(
    mode: ThemeMode,
    expanded: Boolean,
    onClick: () -> Unit,
    onPositioned: (LayoutCoordinates) -> Unit,
) {
    val glass = LocalGlassStyle.current
    val source = remember { MutableInteractionSource() }
    // onGloballyPositioned comes before padding in the chain, so the reported bounds include the
    // padded area and the menu opens below the row's outer edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned(onPositioned)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = AppIcons.moon,
                contentDescription = null,
                tint = glass.accent,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) takes the leftover width, pushing the mode label and chevron to the end
            // of the row.
            Text(
                text = "外观",
                color = glass.textPrimary,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = mode.shortLabel,
                color = glass.textSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector = AppIcons.chevronRight,
                contentDescription = null,
                tint = glass.textSecondary,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/**
 * A fixed 212 dp wide card with one ThemeMenuItem per ThemeMode entry, in declaration order,
 * marking the entry equal to mode as selected.
 */
@Composable
internal fun ThemeMenuCard(
    mode: ThemeMode,
    onSelect: (ThemeMode) -> Unit,
) {
    val glass = LocalGlassStyle.current
    val cs = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .width(212.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(cs.surface)
            .border(1.dp, glass.cardBorder, RoundedCornerShape(16.dp))
            .padding(vertical = 6.dp),
    ) {
        // Because the loop iterates entries, a new enum value appears in the menu automatically,
        // but themeIcon must also map it.
        ThemeMode.entries.forEach { option ->
            ThemeMenuItem(
                label = option.label,
                vector = themeIcon(option),
                selected = option == mode,
                onClick = { onSelect(option) },
            )
        }
    }
}

/**
 * The when has no else branch, so adding a ThemeMode value will not compile until an icon is
 * assigned here.
 */
private fun themeIcon(mode: ThemeMode): ImageVector = when (mode) {
    ThemeMode.FollowSystem -> AppIcons.themeAuto
    ThemeMode.Light -> AppIcons.sun
    ThemeMode.Dark -> AppIcons.moon
}

/**
 * A selected item is marked twice, with an accent tint on its icon and a trailing check mark;
 * unselected icons use the secondary text color.
 */
@Composable
private fun ThemeMenuItem(
    label: String,
    vector: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val glass = LocalGlassStyle.current
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            tint = if (selected) glass.accent else glass.textSecondary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            color = glass.textPrimary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // Only the selected row gets the check; the others leave that space empty, and the label's
        // weight absorbs the width either way.
        if (selected) {
            Icon(
                imageVector = AppIcons.check,
                contentDescription = null,
                tint = glass.accent,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
