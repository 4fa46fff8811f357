/*
 * Renders a horizontally scrolling row of folder filter chips as lazy-list item content, driven by
 * mutable state handles that the caller shares. The first chip covers every folder and is
 * represented by an empty selection string. Each further chip stands for one folder. A click
 * writes the chip's folder name into selectedFolder, then launches load on the shared scope with
 * that same name and the loading, folders, posts and errorText states. Because the chips read
 * these states during composition, they recompose whenever the selection or the folder list
 * changes.
 */
package com.ralriren.app.ui.growth

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralriren.app.ui.api.ApiFolder
import com.ralriren.app.ui.api.ApiPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Being a composable function of LazyItemScope lets an instance be handed directly to a lazy list
 * as item content, while the constructor holds the shared state and scope.
 */
private class FolderChipsItem(
    private val scope: CoroutineScope,
    private val folders: MutableState<List<ApiFolder>>,
    private val selectedFolder: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val posts: MutableState<List<ApiPost>>,
    private val errorText: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Adds up every folder's count for the first chip's label, so folders with counts 3
            // and 5 show "全部 8", and an empty folder list shows "全部 0".
            val total = folders.value.sumOf { it.count }
            // The first chip is selected whenever the selection is blank, and its click stores and
            // loads the empty string, so the stored selection and the load argument agree.
            FolderChip(
                label = "全部 $total",
                selected = selectedFolder.value.isBlank(),
                onClick = {
                    selectedFolder.value = ""
                    scope.launch { load(loading, folders, posts, errorText, "") }
                },
            )
            // Selection is matched by exact folder name, so two folders sharing a name would both
            // appear selected.
            folders.value.forEach { folder ->
                FolderChip(
                    label = "${folder.name} ${folder.count}",
                    selected = selectedFolder.value == folder.name,
                    onClick = {
                        selectedFolder.value = folder.name
                        scope.launch { load(loading, folders, posts, errorText, folder.name) }
                    },
                )
            }
        }
    }
}
