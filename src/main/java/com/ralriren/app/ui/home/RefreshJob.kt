package com.ralriren.app.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun refreshJob(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState
) {
    setLoading(loading, true)
    // Cleared first so a successful refresh shows no stale error.
    setError(error, null)
    val postsResult = runCatching { fetch(hasMore, page, 1, false) }
    postsResult.exceptionOrNull()?.let { setError(error, "加载失败") }
    // Also reached when the fetch fails, because runCatching catches the error.
    setLoading(loading, false)
}
