/*
 * Wraps the like action for one post as a reusable no-argument click callback.
 */
package com.ralriren.app.ui.home

import com.ralriren.app.ui.api.ApiPost
import kotlinx.coroutines.CoroutineScope

internal class LikeClick(
    private val post: ApiPost,
    private val onRequireLogin: (String, () -> Unit) -> Unit,
    private val scope: CoroutineScope
) : () -> Unit {
    /**
     * Forwards the stored login callback, scope and post to like.
     */
    override fun invoke() = like(onRequireLogin, scope, post)
}
