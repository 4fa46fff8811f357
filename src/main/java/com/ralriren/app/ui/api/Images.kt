/*
 * Turns an image source string into something drawn in Compose: a fixed set of names maps to
 * bundled drawables, http(s) URLs are downloaded off the main thread and downsampled, and anything
 * else shows a faint translucent box. Remote images go from rememberRemoteBitmap into a
 * process-wide LRU cache keyed by URL plus target size, so composables showing the same image
 * reuse one decoded bitmap. loadSampled opens the URL twice, first reading only the image bounds
 * and then decoding at a power-of-two sample size.
 */
package com.ralriren.app.ui.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.ralriren.app.R
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Capacity is one eighth of the maximum heap in KiB, and sizeOf also reports KiB, so the units
 * match; a 256 MiB heap gives 32768 KiB.
 */
private val bitmapCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}

/**
 * Any unlisted name returns null, so PostImage goes on to the URL check or the placeholder.
 */
fun localDrawableFor(name: String): Int? = when (name) {
    "shot_tree" -> R.drawable.shot_tree
    "shot_editor" -> R.drawable.shot_editor
    "shot_terminal" -> R.drawable.shot_terminal
    "shot_ui" -> R.drawable.shot_ui
    "shot_chart" -> R.drawable.shot_chart
    "shot_crash" -> R.drawable.shot_crash
    "feed_terminal" -> R.drawable.feed_terminal
    "feed_editor" -> R.drawable.feed_editor
    "avatar_guest" -> R.drawable.avatar_guest
    "profile_cover" -> R.drawable.profile_cover
    else -> null
}

/**
 * Unified post image: resolves a local drawable name, an http(s) URL (downloaded and downsampled to
 * [targetPx]), or falls back to a neutral placeholder.
 */
@Composable
fun PostImage(
    source: String,
    modifier: Modifier = Modifier,
    shape: Shape,
    contentScale: ContentScale = ContentScale.Crop,
    targetPx: Int = 720,
) {
    // Keyed on source, so the lookup runs again only when the source changes.
    val local = remember(source) { localDrawableFor(source) }
    when {
        local != null -> Image(
            painter = painterResource(local),
            contentDescription = null,
            contentScale = contentScale,
            modifier = modifier.clip(shape),
        )
        // The prefix check is case-sensitive; strings that match neither branch get the
        // placeholder box.
        source.startsWith("http://") || source.startsWith("https://") -> NetworkImage(source, modifier, shape, contentScale, targetPx)
        else -> Box(modifier.clip(shape).background(Color.White.copy(alpha = 0.06f)))
    }
}

@Composable
private fun NetworkImage(
    url: String,
    modifier: Modifier = Modifier,
    shape: Shape,
    contentScale: ContentScale = ContentScale.Crop,
    targetPx: Int = 720,
) {
    val bitmap = rememberRemoteBitmap(url, targetPx)
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            contentScale = contentScale,
            modifier = modifier.clip(shape),
        )
    } else {
        Box(modifier.clip(shape).background(Color.White.copy(alpha = 0.06f)))
    }
}

/**
 * Loads and decodes a remote image (downsampled to [targetPx]) into an in-memory cached Bitmap.
 * Returns null until decoded — callers decide how to render the pending / failure state.
 */
@Composable
fun rememberRemoteBitmap(url: String, targetPx: Int = 720): Bitmap? {
    val key = "$url@$targetPx"
    // Seeding from the cache lets an already decoded bitmap render on the first composition.
    val bmp = remember(key) { mutableStateOf(bitmapCache.get(key)) }
    LaunchedEffect(key) {
        // A failed or null decode leaves the state null, so the caller keeps its placeholder until
        // the key changes.
        if (bmp.value == null && url.isNotBlank()) {
            val decoded = withContext(Dispatchers.IO) { loadSampled(url, targetPx) }
            if (decoded != null) {
                bitmapCache.put(key, decoded)
                bmp.value = decoded
            }
        }
    }
    return bmp.value
}

private fun loadSampled(url: String, targetPx: Int): Bitmap? = runCatching {
    // Pass 1: bounds only. Pass 2: decode at a sample size that keeps the longest side at least ~targetPx.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    fun connect(): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 10000 }
    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; that connection
    // is closed before the second request.
    var c = connect(); c.connect(); BitmapFactory.decodeStream(c.inputStream, null, opts); c.disconnect()
    // Non-positive bounds mean the stream could not be read as an image.
    if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
    var sample = 1
    var longest = max(opts.outWidth, opts.outHeight)
    // With a longest side of 4000 and targetPx 720, the loop moves to 2000 then 1000 and stops at
    // sample 4, because 500 would fall below the target.
    while (longest / 2 >= targetPx) { sample *= 2; longest /= 2 }
    // RGB_565 stores two bytes per pixel and no alpha channel.
    val real = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565 }
    // A decode failure gives null here, and runCatching turns network or IO exceptions into null.
    c = connect(); c.connect(); val bmp = BitmapFactory.decodeStream(c.inputStream, null, real); c.disconnect()
    bmp
}.getOrNull()
