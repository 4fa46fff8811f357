package com.ralriren.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 服务入口项：标题、图标与着色 */
private data class ServiceItem(val title: String, val icon: ImageVector, val tint: Color)
