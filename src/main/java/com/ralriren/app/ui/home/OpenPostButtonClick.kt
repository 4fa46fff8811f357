/*
 * Click callback that hands the post's id to onPostClick when invoked.
 */
package com.ralriren.app.ui.home

import com.ralriren.app.ui.api.ApiPost

internal class OpenPostButtonClick(
    private val onPostClick: (Int) -> Unit,
    private val post: ApiPost
) : () -> Unit {
    override fun invoke() = onPostClick(post.id)
}
