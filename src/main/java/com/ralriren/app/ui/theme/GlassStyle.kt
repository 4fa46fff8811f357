/*
 * Groups the colors for one translucent theme variant, with isDark marking which variant it is;
 * likeColor is the only field with a default.
 */
package com.ralriren.app.ui.theme

import androidx.compose.ui.graphics.Color

data class GlassStyle(
    val isDark: Boolean,
    val backgroundColors: List<Color>,
    val glowColors: List<Color>,
    val tint: Color,
    val edgeHighlight: Color,
    val specular: Color,
    val fallbackTint: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val cardBackground: Color,
    val cardBorder: Color,
    val readingSurface: Color,
    val accent: Color,
    val navSelected: Color,
    val navUnselected: Color,
    val likeColor: Color = Color(0xFFFF4D6D),
)
