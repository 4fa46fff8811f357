/*
 * Shows the signed-in user's favorited posts, with a row of folder chips that filters them. On
 * first composition a one-time effect loads every folder through the top-level load, which fills
 * the screen's remembered folder, post, loading and error states; the body then picks a skeleton,
 * error, empty or list view from those states. Tapping a chip records the selection, cancels the
 * running chip load and starts a new one for that folder. FolderChip draws each pill-shaped chip.
 */
package com.ralriren.app.ui.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiFolder
import com.ralriren.app.ui.api.ApiPost
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.EmptyState
import com.ralriren.app.ui.components.ErrorState
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.SkeletonBox
import com.ralriren.app.ui.components.rememberSkeletonVisible
import com.ralriren.app.ui.theme.LocalGlassStyle

import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (String, Int) -> Unit,
    onRequireLogin: (String, () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    val folders = remember { mutableStateOf<List<ApiFolder>>(emptyList()) }
    val posts = remember { mutableStateOf<List<ApiPost>>(emptyList()) }
    // A blank name stands for all folders: it lights the All chip and makes load send no folder
    // query.
    val selectedFolder = remember { mutableStateOf("") }
    // Starts true so the first frame shows the skeleton before the initial request begins.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val skeletonVisible = rememberSkeletonVisible("favorites")
    // The folder load in flight; a chip tap cancels it, so a late answer can't replace the posts of
    // the folder selected after it.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // The fully qualified name reaches the top-level load; an unqualified call inside this local
    // function would call itself.
    suspend fun load(folder: String) = com.ralriren.app.ui.growth.load(loading, folders, posts, error, folder)

    // Keyed on Unit, so it runs once when the screen enters composition and loads all folders.
    LaunchedEffect(Unit) { load("") }

    Column(modifier = modifier.fillMaxSize()) {
        GlassTopBar("我的收藏", onBack)
        when {
            // The skeleton also stays while the first request is pending, so the empty state
            // waits for its answer.
            skeletonVisible || loading.value && posts.value.isEmpty() && folders.value.isEmpty() -> {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SkeletonBox(Modifier.fillMaxWidth().height(34.dp), CircleShape)
                    repeat(4) { SkeletonBox(Modifier.fillMaxWidth().height(92.dp), RoundedCornerShape(12.dp)) }
                }
            }
            // The error replaces content only when there are no posts, so a failed folder switch
            // keeps the old list. Retry reloads the selected folder.
            error.value != null && posts.value.isEmpty() -> ErrorState(error.value!!, { scope.launch { load(selectedFolder.value) } })
            // Only when there are neither folders nor posts; with folders but an empty folder, the
            // inline empty state below is used instead.
            posts.value.isEmpty() && folders.value.isEmpty() -> EmptyState(AppIcons.bookmark, "还没有收藏", "看到好内容，点帖子右上角的书签就收进来了")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 28.dp)) {
                if (folders.value.isNotEmpty()) item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            // The count is the sum of the folder counts; folders of 3 and 5 give
                            // 全部（8）.
                            FolderChip("全部（${folders.value.sumOf { it.count }}）", selectedFolder.value.isBlank()) {
                                selectedFolder.value = ""
                                loadJob.value?.cancel()
                                loadJob.value = scope.launch { load("") }
                            }
                        }
                        // Folder names are the item keys, so they must be unique in the list.
                        items(folders.value, key = { it.name }) { folder ->
                            FolderChip("${folder.name}（${folder.count}）", selectedFolder.value == folder.name) {
                                // The selection is set before the load starts, so the chip
                                // highlights at once.
                                selectedFolder.value = folder.name
                                loadJob.value?.cancel()
                                loadJob.value = scope.launch { load(folder.name) }
                            }
                        }
                    }
                }
                // fillParentMaxHeight lets the empty state take the list viewport's height under
                // the chip row.
                if (posts.value.isEmpty()) item { EmptyState(AppIcons.bookmark, "这个分组还没有收藏", modifier = Modifier.fillParentMaxHeight()) }
                itemsIndexed(posts.value, key = { _, post -> post.id }) { index, _ ->
                    FavoriteItemContent(posts.value, onPostClick, onUserClick, onRequireLogin, posts)(this, index)
                }
            }
        }
    }
}

/**
 * Loads one favorites folder into the given states; the screen, FolderChipsItem and
 * loadSelectedFolder all load through here.
 */
internal suspend fun load(
    loading: MutableState<Boolean>,
    folders: MutableState<List<ApiFolder>>,
    posts: MutableState<List<ApiPost>>,
    error: MutableState<String?>,
    folder: String,
) {
    loading.value = true
    // The name is form-encoded, so a folder named "a b" gives "?folder=a+b".
    val q = if (folder.isBlank()) "" else "?folder=${URLEncoder.encode(folder, "UTF-8")}"
    // runCatching also catches coroutine cancellation, which is why the failure branch rethrows
    // it.
    runCatching {
        ApiClient.getObject("/favorites$q")
    }.onSuccess { data ->
        val folderArray = data.optJSONArray("folders")
        // A missing folders array gives an empty list, and entries that are not objects are
        // dropped.
        folders.value = (0 until (folderArray?.length() ?: 0)).mapNotNull { index ->
            val item = folderArray?.optJSONObject(index) ?: return@mapNotNull null
            ApiFolder(item.optString("name"), item.optInt("count"))
        }
        val array = data.optJSONArray("list")
        // Each post is parsed on its own, so one malformed entry is skipped instead of failing the
        // whole load.
        posts.value = (0 until (array?.length() ?: 0)).mapNotNull { index ->
            runCatching { parsePost(array!!.getJSONObject(index)) }.getOrNull()
        }
        error.value = null
    }.onFailure { throwable ->
        // A cancelled load leaves the states to the load that replaced it.
        if (throwable is CancellationException) throw throwable
        // On failure the previous folders and posts stay in place; only the error is set, using
        // the message or a fallback.
        error.value = throwable.message ?: "加载失败"
    }
    // A cancelled load rethrows before this line, so loading stays as the replacing load leaves
    // it.
    loading.value = false
}

@Composable
internal fun FolderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val style = LocalGlassStyle.current
    // Passing a null indication with this source makes the chip show no ripple on press.
    val interaction = remember { MutableInteractionSource() }
    val shape = CircleShape
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) style.accent else style.cardBackground)
            .border(1.dp, if (selected) style.accent else style.cardBorder, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) Color.White else style.textSecondary, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
