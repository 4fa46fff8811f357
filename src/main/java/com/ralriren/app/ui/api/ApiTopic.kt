/*
 * Holds one topic's display fields, counts and the caller's subscription flag.
 */
package com.ralriren.app.ui.api

data class ApiTopic(
    val id: Int,
    val name: String,
    val group: String,
    val icon: String,
    val desc: String,
    val posts: Int,
    val members: Int,
    val subscribed: Boolean
)
