package com.ralriren.app.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda ignores its own receiver and hands the given scope to loadMore.
 */
internal fun loadMoreAction(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState
): suspend CoroutineScope.() -> Unit = { loadMore(scope, loadingMore, hasMore, page) }
