/*
 * Holds one notification record as read-only properties, with generated equality, hashing and
 * copy.
 */
package com.ralriren.app.ui.api

data class ApiNotification(
    val id: Int,
    val type: String,
    val actor: String,
    val actorAvatar: String,
    val actorId: Int,
    val targetType: String,
    val targetId: Int,
    val content: String,
    val read: Boolean,
    val time: String
)
