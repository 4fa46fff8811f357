/*
 * Carries a short user profile: ids, names, bio, avatar, level and a verified flag.
 */
package com.ralriren.app.ui.api

data class ApiBriefUser(
    val id: Int, val uid: String, val nickname: String, val username: String,
    val bio: String, val avatar: String, val level: Int, val verified: Boolean,
)
