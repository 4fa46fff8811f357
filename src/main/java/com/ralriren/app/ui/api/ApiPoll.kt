/*
 * Holds a poll and its options as read-only values.
 */
package com.ralriren.app.ui.api

data class ApiPoll(
    val id: Int,
    val multiple: Boolean,
    val endsAt: String,
    val expired: Boolean,
    val total: Int,
    val voted: List<Int>,
    val options: List<ApiPollOption>
) {
    /**
     * Recomputed on each read; true whenever voted has any element.
     */
    val myVoted get() = voted.isNotEmpty()
}
