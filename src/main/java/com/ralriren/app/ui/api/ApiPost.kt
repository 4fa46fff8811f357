/*
 * Holds one post as an immutable record of author details, text, image list, counters and yes/no
 * flags, with no logic of its own.
 */
package com.ralriren.app.ui.api

/**
 * The last five fields have defaults, so callers may omit them; as a data class it gets value
 * equality and copy().
 */
data class ApiPost(
    val id: Int,
    val author: String,
    val authorAvatar: String,
    val authorId: Int,
    val level: Int,
    val verified: Boolean,
    val time: String,
    val dateTime: String,
    val title: String,
    val content: String,
    val link: String,
    val images: List<String>,
    val likes: Int,
    val comments: Int,
    val shares: Int,
    val views: Int,
    val liked: Boolean,
    val favorited: Boolean,
    val status: String,
    val topic: String,
    val authorFollowed: Boolean = false,
    val type: String = "normal",
    val tags: List<String> = emptyList(),
    val edited: Boolean = false,
    val poll: ApiPoll? = null,
)
