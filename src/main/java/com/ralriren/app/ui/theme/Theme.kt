/*
 * Chooses between two fixed palettes and hands them to the composables below it. A custom
 * GlassStyle goes out through LocalGlassStyle, and a Material 3 ColorScheme goes out through
 * MaterialTheme. RalrirenTheme picks both from one flag and nests the Material theme inside the
 * style provider, so content can read either one. Several colors appear in both a GlassStyle and
 * its matching scheme, so a change to one must be made to the other.
 */
package com.ralriren.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * accent equals DarkColorScheme primary and the last backgroundColors stop equals its background;
 * edit them together.
 */
private val DarkGlassStyle = GlassStyle(
    isDark = true,
    backgroundColors = listOf(
        Color(0xFF0A0F1E), Color(0xFF0F1830), Color(0xFF05070D)
    ),
    glowColors = listOf(
        Color(0xFF3B6FFF), Color(0xFF1FD0E8), Color(0xFF37E0B0)
    ),
    cardBackground = Color.White.copy(alpha = 0.10f),
    edgeHighlight = Color.White.copy(alpha = 0.55f),
    specular = Color.White,
    fallbackTint = Color(0x8C101A30),
    textPrimary = Color.White,
    textSecondary = Color.White.copy(alpha = 0.60f),
    tint = Color.White.copy(alpha = 0.06f),
    cardBorder = Color.White.copy(alpha = 0.12f),
    readingSurface = Color(0xFF0B101A),
    accent = Color(0xFF5AA2FF),
    navSelected = Color.White,
    navUnselected = Color.White.copy(alpha = 0.55f)
)

/**
 * accent equals LightColorScheme primary and textPrimary equals its onBackground.
 */
private val LightGlassStyle = GlassStyle(
    isDark = false,
    backgroundColors = listOf(
        Color(0xFFEDE7FF), Color(0xFFDCE9FF), Color(0xFFFFE9F3)
    ),
    glowColors = listOf(
        Color(0xFFB39CFF), Color(0xFF8FD8FF), Color(0xFFFFB3D9)
    ),
    cardBackground = Color.White.copy(alpha = 0.42f),
    edgeHighlight = Color.White.copy(alpha = 0.90f),
    specular = Color.White,
    fallbackTint = Color(0xB3FFFFFF),
    textPrimary = Color(0xFF1A1530),
    textSecondary = Color(0xFF1A1530).copy(alpha = 0.60f),
    tint = Color.White.copy(alpha = 0.55f),
    cardBorder = Color.White.copy(alpha = 0.85f),
    readingSurface = Color(0xFFFCFCFE),
    accent = Color(0xFF5B45D6),
    navSelected = Color(0xFF241A4D),
    navUnselected = Color(0xFF241A4D).copy(alpha = 0.50f)
)

/**
 * Static local, so reads outside RalrirenTheme get the dark style, and a new provided value
 * recomposes the whole subtree, not just readers.
 */
val LocalGlassStyle = staticCompositionLocalOf { DarkGlassStyle }

/**
 * Only six color roles are set here. Every other role keeps the value that darkColorScheme
 * supplies by default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF5AA2FF),
    onPrimary = Color.White,
    background = Color(0xFF05070D),
    onBackground = Color.White,
    surface = Color(0xFF111A2E),
    onSurface = Color.White,
)

/**
 * As with the dark scheme, only these six roles are set and lightColorScheme fills in the rest.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF5B45D6),
    onPrimary = Color.White,
    background = Color(0xFFF4F1FA),
    onBackground = Color(0xFF1A1530),
    surface = Color.White,
    onSurface = Color(0xFF1A1530),
)

/**
 * darkTheme defaults to true. A caller that leaves it out gets the dark palettes whatever the
 * system setting is.
 */
@Composable
fun RalrirenTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Both picks read the same flag, so the glass style and the Material scheme are always both
    // dark or both light.
    val style = if (darkTheme) DarkGlassStyle else LightGlassStyle
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // The style provider wraps MaterialTheme, so anything inside content reads this style rather
    // than the dark default held by LocalGlassStyle.
    CompositionLocalProvider(LocalGlassStyle provides style) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
