/*
 * Pairs a folder name with an integer count; neither value is checked.
 */
package com.ralriren.app.ui.api

data class ApiFolder(
    val name: String,
    val count: Int,
)
