/*
 * User profile data: following, followers and likes counts are strings, while posts, level and
 * coins are Ints.
 */
package com.ralriren.app.ui.components

data class User(
    val name: String,
    val handle: String,
    val bio: String,
    val following: String,
    val followers: String,
    val likes: String,
    val verified: Boolean,
    val posts: Int,
    val uid: String = "1024",
    val gender: String = "保密",
    val level: Int = 1,
    val coins: Int = 0,
    val avatar: String = "",
)
