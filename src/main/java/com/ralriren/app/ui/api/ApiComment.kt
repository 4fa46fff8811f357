/*
 * Holds one comment with its author details, content, reply target, time, like count and liked
 * flag.
 */
package com.ralriren.app.ui.api

data class ApiComment(
    val id: Int,
    val author: String, val authorAvatar: String, val level: Int,
    val content: String, val replyTo: String, val time: String,
    val likes: Int, val liked: Boolean,
)
