/*
 * Same behavior as OpenPostButtonClick: invoking it passes post.id to onPostClick.
 */
package com.ralriren.app.ui.home

import com.ralriren.app.ui.api.ApiPost

internal class OpenPostClick(
    private val onPostClick: (Int) -> Unit,
    private val post: ApiPost
) : () -> Unit {
    override fun invoke() = onPostClick(post.id)
}
