/*
 * Holds one topic row: icon, name, group label, description and preformatted counts.
 */
package com.ralriren.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class TopicSection(
    val icon: ImageVector,
    val name: String,
    val group: String,
    val desc: String,
    val posts: String,
    val members: String
)
