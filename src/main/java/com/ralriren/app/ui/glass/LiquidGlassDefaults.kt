package com.ralriren.app.ui.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object LiquidGlassDefaults {
    val Height: Dp = 64.dp
    val BottomMargin: Dp = 20.dp
    val HorizontalMargin: Dp = 20.dp
    /**
     * A 50 percent corner size keeps both ends fully round at any height.
     */
    val Shape: Shape = RoundedCornerShape(50)
    const val BlurRadiusPx: Float = 28f
}
