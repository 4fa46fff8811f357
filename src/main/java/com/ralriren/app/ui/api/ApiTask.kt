package com.ralriren.app.ui.api

/** 任务数据 */
data class ApiTask(
    val code: String,
    val title: String,
    val descr: String,
    val target: Int,
    val progress: Int,
    val done: Boolean,
    val claimed: Boolean,
    val rewardExp: Int,
    val rewardCoins: Int,
    val icon: String,
)
