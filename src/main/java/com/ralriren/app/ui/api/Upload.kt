/*
 * Reads an image from a content Uri, shrinks it so its longer side is at most maxSide while
 * keeping the aspect ratio, and either JPEG-encodes and uploads it or returns the bitmap for local
 * display. Both functions do their work on Dispatchers.IO.
 */
package com.ralriren.app.ui.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片上传辅助：
 * - 本地图片 → 最长边压缩到 <= maxSide 像素，按 quality 质量编码为 JPEG
 * - 调用 ApiClient.uploadImage 上传
 */

/** 将 uri 图片压缩后上传 → 返回上传结果（读取失败抛 ApiException） */
suspend fun compressAndUpload(
    context: Context,
    uri: Uri,
    maxSide: Int = 1600,
    quality: Int = 85,
): String = withContext(Dispatchers.IO) {
    // A Uri that cannot be opened or decoded ends here with an ApiException with code -1, before
    // any upload.
    val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw ApiException(-1, "读取图片失败")
    val scaled: Bitmap = run {
        val longSide = max(src.width, src.height)
        // Images already within maxSide keep their original bitmap, with no copy.
        if (longSide <= maxSide) src
        else {
            // For example, 4000x3000 with maxSide 1600 gives a ratio of 0.4 and a 1600x1200
            // result; toInt truncates, so a side may come out one pixel short.
            val ratio = maxSide.toFloat() / longSide
            val w = (src.width * ratio).toInt()
            val h = (src.height * ratio).toInt()
            Bitmap.createScaledBitmap(src, w, h, true)
        }
    }
    val bos = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
    val bytes = bos.toByteArray()
    // The returned string from uploadImage is the function's result, and any exception it throws
    // passes up to the caller.
    val path = ApiClient.uploadImage(bytes)
    // When no scaling happened, scaled is the same object as src, so this check keeps that bitmap
    // from being recycled twice.
    if (scaled !== src) scaled.recycle()
    src.recycle()
    path
}

/** 在本地把 uri 解码为小尺寸 bitmap，失败返回 null */
suspend fun decodeLocalBitmap(context: Context, uri: Uri, maxSide: Int = 512): Bitmap? =
    withContext(Dispatchers.IO) {
        // Any exception while opening, decoding or scaling becomes a null result instead of
        // propagating.
        runCatching {
            val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching null
            val long = max(src.width, src.height)
            if (long <= maxSide) src
            else {
                val r = maxSide.toFloat() / long
                Bitmap.createScaledBitmap(src, (src.width * r).toInt(), (src.height * r).toInt(), true)
            }
        }.getOrNull()
    }
