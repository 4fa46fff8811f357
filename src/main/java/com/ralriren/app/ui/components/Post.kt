package com.ralriren.app.ui.components

import androidx.compose.ui.graphics.Color

// ─── Data Model ───────────────────────────────────────────────────────────────

data class Post(
    val id: Int,
    val author: String,
    val time: String,
    val dateTime: String = "",
    val title: String? = null,
    val content: String,
    val images: List<Int> = emptyList(),
    val imageColors: List<Color>? = null,
    val link: String? = null,
    val level: Int = 1,
    val likes: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val views: Int = 0,
    val liked: Boolean = false
)
