package com.ralriren.app.ui.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.EmptyState

/**
 * The lambda is stored once in this object, so every use shares one instance instead of allocating
 * a new one.
 */
@Suppress("unused")
internal object FavoritesScreenItems {
  // List item shown when the selected favorites folder holds no posts
  @JvmField
  internal val emptyFolderItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        AppIcons.bookmark,
        "这个收藏夹还是空的",
        "换个分组看看，或者在帖子里收藏到这一组")
  }
}
