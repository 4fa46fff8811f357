package com.ralriren.app.ui.topics

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiTopic
import com.ralriren.app.ui.api.parseTopic
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.TopicsSkeleton
import com.ralriren.app.ui.components.formatCount
import com.ralriren.app.ui.theme.LocalGlassStyle

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TopicsScreen(
    onRequireLogin: (reason: String, onSuccess: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val style = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    // The status-bar inset is added to the header's top padding so the title sits below the system
    // bar; a 24dp inset gives 32dp of top padding.
    val topicBarInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Starts true so the skeleton shows on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    // The list is kept in a holder so that the delegated `topics` variable and the holder passed
    // to each row's click handler refer to the same state.
    val topicsState = remember { mutableStateOf(emptyList<ApiTopic>()) }
    var topics by topicsState
    var loadError by remember { mutableStateOf<String?>(null) }
    // Used only as the key of the load effect below. Incrementing it restarts the effect, which
    // cancels any load still running and fetches again.
    var loadEpoch by remember { mutableIntStateOf(0) }

    // Runs once on first composition and again whenever `loadEpoch` changes. Each run resets the
    // flags, fetches the topics, then clears `loading` last.
    LaunchedEffect(loadEpoch) {
        loading = true
        loadError = null
        // Any exception from the request is captured here rather than escaping the effect, so a
        // failed fetch ends in the error branch instead of crashing.
        val result = runCatching { ApiClient.getArray("/topics") }
        // The pause comes after the request finishes, whether it succeeded or failed, so the
        // skeleton stays up for the request time plus 320 ms.
        delay(320)
        // On failure this block is skipped and `topics` keeps its previous value. On success, an
        // array of 5 entries with one malformed object yields a list of 4.
        result.onSuccess { arr ->
            // Entries that fail to parse are skipped
            topics = (0 until arr.length()).mapNotNull { i ->
                runCatching { parseTopic(arr.getJSONObject(i)) }.getOrNull()
            }
        }
        // Only a failure sets the message. A success leaves it null because it was cleared at the
        // start of the run.
        if (result.exceptionOrNull() != null) loadError = "加载失败，请检查网络"
        // Cleared after `topics` and `loadError` are set, so the content shown when the animation
        // switches already reflects this run's result.
        loading = false
    }

    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 20.dp, top = topicBarInset + 8.dp, end = 20.dp, bottom = 6.dp)
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("板块", color = style.textPrimary, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            // Stays empty while there are no topics, so nothing shows during the first load or
            // after a failed first load; 12 topics show as "12 个板块".
            Text(
                if (topics.isNotEmpty()) "${topics.size} 个板块" else "",
                color = style.textSecondary, fontSize = 12.sp,
            )
        }

        // Only the loading flag drives the fade. The choice between the error view and the list is
        // made inside from `loadError`, so that choice is not animated on its own.
        AnimatedContent(
            targetState = loading,
            transitionSpec = {
                fadeIn(tween(220)) togetherWith fadeOut(tween(120))
            },
            label = "topics-load",
        ) { isLoading ->
            if (isLoading) {
                TopicsSkeleton()
            } else if (loadError != null) {
                // Tapping the retry text increments `loadEpoch`, which relaunches the load effect.
                // The null indication means the tap shows no ripple.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "重试",
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(remember { MutableInteractionSource() }, indication = null) { loadEpoch++ }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        color = style.accent, fontSize = 14.sp,
                    )
                }
            } else {
                // `groupBy` keeps groups in the order they first appear, and keeps topic order
                // within each group. For example, topics in groups A, B, A give A with the first
                // and third topics, then B with the second.
                val grouped = topics.groupBy { it.group }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 124.dp),
                ) {
                    // All item keys share one LazyColumn, so topic ids must be unique across every
                    // group. Header keys carry a "group-" prefix to keep them apart from the topic
                    // ids.
                    grouped.forEach { (group, items) ->
                        item(key = "group-$group") { GroupHeader(group) }
                        // The click handler receives the state holder `topicsState` itself, not a
                        // snapshot of the current list.
                        itemsIndexed(items, key = { _, t -> t.id }) { _, topic ->
                            TopicRow(
                                topic = topic,
                                onClick = SubscribeClick(topic, onRequireLogin, scope, topicsState),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a group label followed by a thin divider line that takes up the remaining width of the
 * row.
 */
@Composable
internal fun GroupHeader(text: String, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    Row(modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = style.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f).height(0.6.dp).background(style.cardBorder))
    }
}

/**
 * Lays out an icon tile, a name with a post count and a one-line description, and a subscribe
 * pill. The weighted middle column absorbs the spare width, so the pill keeps its natural size.
 */
@Composable
internal fun TopicRow(topic: ApiTopic, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(style.accent.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(topicIcon(topic.icon), null, Modifier.size(20.dp), tint = style.accent)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(topic.name, color = style.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                Text(
                    "${formatCount(topic.posts)} 帖子",
                    color = style.textSecondary.copy(alpha = 0.75f),
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            // Long descriptions are cut to a single line ending in an ellipsis.
            Text(
                topic.desc, color = style.textSecondary, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        SubscribePill(subscribed = topic.subscribed, onClick = onClick)
    }
}

/**
 * Holds no state of its own. The colours and label come only from `subscribed`, so the pill
 * changes only when the caller passes a topic with a different `subscribed` value. Taps are
 * forwarded to `onClick` with no ripple.
 */
@Composable
private fun SubscribePill(subscribed: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val style = LocalGlassStyle.current
    val borderCol = if (subscribed) style.cardBorder else style.accent.copy(alpha = 0.42f)
    val textCol = if (subscribed) style.textSecondary else style.accent
    Box(
        modifier = modifier
            .clip(CircleShape)
            .border(0.9.dp, borderCol, CircleShape)
            .clickable(remember { MutableInteractionSource() }, indication = null) { onClick() }
            .padding(horizontal = 12.dp, vertical = 5.dp),
    ) {
        Text(
            if (subscribed) "已订阅" else "订阅", color = textCol, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Any name not in this list, including an empty one, falls back to the same icon used for
 * "android".
 */
private fun topicIcon(name: String): ImageVector = when (name) {
    "coffee" -> AppIcons.Topic.coffee
    "shield" -> AppIcons.Topic.shield
    "android" -> AppIcons.Topic.android
    "palette" -> AppIcons.Topic.palette
    "bug" -> AppIcons.Topic.bug
    "build" -> AppIcons.Topic.build
    "flash" -> AppIcons.Topic.flash
    "compose" -> AppIcons.Topic.compose
    else -> AppIcons.Topic.android
}
