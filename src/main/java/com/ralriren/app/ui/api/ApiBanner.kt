/*
 * Holds one banner: a numeric id, title texts, a list of color strings and a url.
 */
package com.ralriren.app.ui.api

data class ApiBanner(
    val id: Int, val title: String, val subtitle: String,
    val colors: List<String>, val url: String,
)
