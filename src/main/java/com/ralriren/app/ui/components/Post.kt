package com.ralriren.app.ui.components

import androidx.compose.ui.graphics.Color

// ─── Data Model ───────────────────────────────────────────────────────────────

/** Sample banner: title, subtitle and its two gradient colors. */
data class Banner(val title: String, val subtitle: String, val colors: List<Color>)

/** Sample comment; replyTo names the author it answers, blank for none. */
data class Comment(val id: Int, val author: String, val content: String, val time: String, val level: Int, val replyTo: String = "", val replies: Int = 0)

data class Post(
    val id: Int,
    val author: String,
    val time: String,
    val fullTime: String = "",
    val title: String? = null,
    val content: String,
    val images: List<Int> = emptyList(),
    val imageColors: List<Color>? = null,
    val source: String? = null,
    val level: Int = 1,
    val likes: Int = 0,
    val replies: Int = 0,
    val shares: Int = 0,
    val views: Int = 0,
    val hot: Int = 0,
    val certified: Boolean = false,
    val liked: Boolean = false
)
