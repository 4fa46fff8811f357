/*
 * Holds a user's profile, role, status, level and coin values along with follow state.
 */
package com.ralriren.app.ui.api

data class ApiUser(
    val id: Int,
    val uid: String,
    val username: String,
    val nickname: String,
    val avatar: String,
    val bio: String,
    val gender: String,
    val level: Int,
    val coins: Int,
    val verified: Boolean,
    val role: String,
    val status: String,
    val createdAt: String,
    val followed: Boolean = false,
    val followers: Int = 0,
    val following: Int = 0,
    val likesReceived: Int = 0,
    val checkedIn: Boolean = false,
    val exp: Int = 0,
    val badgeCount: Int = 0,
    val checkinStreak: Int = 0,
    val progress: ApiLevelProgress? = null
)
