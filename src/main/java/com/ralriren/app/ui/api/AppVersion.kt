/*
 * Holds five read-only strings and one integer, compared by value.
 */
package com.ralriren.app.ui.api

data class AppVersion(
    val name: String,
    val version: String,
    val versionCode: Int,
    val download: String,
    val desc: String,
    val updateLog: String
)
