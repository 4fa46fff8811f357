package com.ralriren.app.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Always requests page 1; any error is returned in the Result, not thrown.
 */
internal suspend fun postsJob(
    hasMore: MutableState<Boolean>,
    page: MutableIntState
): Result<Unit> = runCatching { fetch(hasMore, page, 1, false) }
