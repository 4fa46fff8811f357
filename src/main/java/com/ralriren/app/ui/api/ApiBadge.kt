/*
 * Holds one badge record: its text, icon, owned flag, rule and integer value.
 */
package com.ralriren.app.ui.api

data class ApiBadge(
    val code: String,
    val name: String,
    val descr: String,
    val icon: String,
    val owned: Boolean,
    val rule: String,
    val value: Int,
)
