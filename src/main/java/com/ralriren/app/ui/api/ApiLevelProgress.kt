/*
 * Groups level progress numbers: the level, experience totals and thresholds, and a percent.
 */
package com.ralriren.app.ui.api

data class ApiLevelProgress(
    val level: Int,
    val exp: Int,
    val levelExp: Int,
    val levelNeed: Int,
    val nextExp: Int,
    val percent: Int,
)
