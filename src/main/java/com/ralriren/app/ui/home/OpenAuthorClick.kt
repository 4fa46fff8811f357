/*
 * Click callback that passes the post's author and authorId to onUserClick.
 */
package com.ralriren.app.ui.home

import com.ralriren.app.ui.api.ApiPost

internal class OpenAuthorClick(
    private val onUserClick: (String, Int) -> Unit,
    private val post: ApiPost
) : () -> Unit {
    override fun invoke() = onUserClick(post.author, post.authorId)
}
