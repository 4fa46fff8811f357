package com.ralriren.app.ui.api

/** 标签 (tag) */
data class ApiTag(
    val id: Int,
    val name: String,
    val count: Int,
)
