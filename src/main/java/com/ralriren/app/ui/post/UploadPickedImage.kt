/*
 * Handles one picked image by compressing and uploading its Uri, then reports the outcome only
 * through the three Compose states the caller owns.
 */
package com.ralriren.app.ui.post

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiException
import com.ralriren.app.ui.api.compressAndUpload

/**
 * 上传选中的图片：压缩并上传，结束后关闭 uploading 状态；
 * 成功则把返回的 URL 追加到 images（空 URL 视为失败），失败则写入 error。
 */
suspend fun uploadPickedImage(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    images: MutableState<List<String>>,
    error: MutableState<String?>,
) {
    val result = runCatching { compressAndUpload(context, uri) }
    // Reset before the result is examined, so uploading ends on success and failure alike.
    uploading.value = false
    result.onSuccess { url ->
        if (url.isBlank()) {
            error.value = "上传失败"
        } else {
            images.value = images.value + url
        }
    }.onFailure {
        // An ApiException's own message is shown; any other failure gets generic text.
        error.value = if (it is ApiException) it.message else "图片上传失败"
    }
}
