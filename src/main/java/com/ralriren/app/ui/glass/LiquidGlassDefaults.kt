/*
 * Fixed height, margins, pill shape and a pixel blur radius for the glass bar.
 */
package com.ralriren.app.ui.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object LiquidGlassDefaults {
    val height: Dp = 64.dp
    val bottomMargin: Dp = 20.dp
    val horizontalMargin: Dp = 20.dp
    /**
     * Corners at 50 percent make each end a semicircle, giving a pill.
     */
    val shape: Shape = RoundedCornerShape(50)
    const val BlurRadiusPx: Float = 28f
}
