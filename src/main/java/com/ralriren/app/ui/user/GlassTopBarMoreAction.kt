package com.ralriren.app.ui.user

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import com.ralriren.app.ui.components.GlassIconButton

// "More" action in the profile top bar; it has no click handling.
@Composable
fun RowScope.GlassTopBarMoreAction() {
    // The RowScope receiver means this can only be called inside a Row, such as a top bar's
    // actions slot.
    GlassIconButton(icon = Icons.Filled.MoreVert, onClick = {})
}
