/*
 * Suspend helper that repeats load using whatever folder name the selection state currently holds.
 */
package com.ralriren.app.ui.growth

import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiFolder
import com.ralriren.app.ui.api.ApiPost

/**
 * selectedFolder.value is read once when called, so a selection change during the load is not
 * picked up.
 */
suspend fun loadSelectedFolder(
    selectedFolder: MutableState<String>,
    loading: MutableState<Boolean>,
    folders: MutableState<List<ApiFolder>>,
    posts: MutableState<List<ApiPost>>,
    errorText: MutableState<String?>,
) = load(loading, folders, posts, errorText, selectedFolder.value)
