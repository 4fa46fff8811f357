/*
 * Holds one poll option's id, text, vote count and percent.
 */
package com.ralriren.app.ui.api

data class ApiPollOption(
    val id: Int,
    val text: String,
    val votes: Int,
    val percent: Int
)
