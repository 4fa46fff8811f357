/*
 * Fetches the user's task and badge data from ApiClient and renders it as two Compose screens in
 * the glass card style. TasksScreen creates five MutableState holders and passes the holders
 * themselves to loadTasks and TasksItemsContent, so the first load, a retry and the reload after a
 * claim all write into the same state. Each screen shows a skeleton first. It shows an error view
 * only when nothing has loaded; otherwise it shows a LazyColumn. BadgesScreen keeps its state
 * locally and refetches through a LaunchedEffect keyed on userId and a reload counter, laying the
 * badges out three per row. Both screens resolve icon codes through one shared mapping.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiBadge
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiLevelProgress
import com.ralriren.app.ui.api.ApiTask
import com.ralriren.app.ui.api.parseBadge
import com.ralriren.app.ui.api.parseLevelProgress
import com.ralriren.app.ui.api.parseTask
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.ErrorState
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.components.SkeletonBox
import com.ralriren.app.ui.components.rememberSkeletonVisible
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 成长子页：任务中心 / 勋章墙。都复用 GlassTopBar + 毛玻璃卡片体系，动态配色。
 */

@Composable
fun TasksScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val s = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    // The states are held as MutableState objects rather than only as delegated vars. This lets
    // loadTasks and TasksItemsContent write into them from outside this composable, and each write
    // recomposes this screen.
    val progressState = remember { mutableStateOf<ApiLevelProgress?>(null) }
    val tasksState = remember { mutableStateOf<List<ApiTask>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val toastState = remember { mutableStateOf<String?>(null) }
    // progress and tasks are only read here, so they are vals. loading, error and toast are
    // written by the retry handler and the toast timer, so they are vars.
    val progress by progressState
    val tasks by tasksState
    var loading by loadingState
    var error by errorState
    var toast by toastState
    val showSkel = rememberSkeletonVisible("tasks")
    // A local wrapper, so the initial effect and the retry button run the same loader against the
    // same four states.
    suspend fun load() = loadTasks(progressState, tasksState, errorState, loadingState)
    // Keyed on Unit, this runs once when the screen enters composition and does not rerun on
    // recomposition.
    LaunchedEffect(Unit) { load() }
    // The effect exists only while a toast is set. Keying it on the text restarts the 2000 ms
    // timer for each new message. For example, "A" set at t=0 and replaced by "B" at t=1500 is
    // cleared at t=3500. Setting the same text again while it is still showing does not restart
    // the timer.
    if (toast != null) {
        LaunchedEffect(toast) { delay(2000); toast = null }
    }

    Column(modifier = modifier.fillMaxSize()) {
        GlassTopBar(title = "任务中心", onBack = onBack)
        // The branch order matters. The skeleton wins over everything. The error view appears only
        // when there is no task list at all, so a failed reload leaves the earlier list on screen.
        when {
            showSkel -> {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SkeletonBox(Modifier.fillMaxWidth().height(96.dp), RoundedCornerShape(16.dp))
                    repeat(4) { SkeletonBox(Modifier.fillMaxWidth().height(78.dp), RoundedCornerShape(14.dp)) }
                }
            }
            // The click handler is not a suspend context, so the reload is launched in the
            // remembered scope. Clearing error first makes the when fall through to the list
            // branch while the request runs.
            error != null && tasks.isEmpty() -> ErrorState(error!!) { loading = true; error = null; scope.launch { load() } }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This header item holds the level card and the toast line. When the response
                    // carried no "level" object, progress is null and only the toast, if any, is
                    // shown.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            progress?.let { LevelCard(it) }
                            toast?.let { Text(it, color = s.accent, fontSize = 12.sp) }
                        }
                    }
                    // Task codes must be unique. LazyColumn rejects duplicate keys. Claiming goes
                    // through TasksItemsContent: the server's answer becomes the toast, then /tasks
                    // is fetched again.
                    items(tasks.size, key = { tasks[it].code }) { i ->
                        TasksItemsContent(tasks, scope, toastState, progressState, tasksState, errorState, loadingState)(this, i)
                    }
                    // A fixed footer is shown under the task rows, even when the list is empty.
                    item {
                        Text(
                            text = "完成任务可获得经验与金币",
                            color = s.textSecondary.copy(alpha = 0.6f),
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Loads /tasks into the given states. TasksScreen's first load and retry, and the reload after a
 * claim in TasksItemsContent, all run through here.
 */
internal suspend fun loadTasks(
    progressState: MutableState<ApiLevelProgress?>,
    tasksState: MutableState<List<ApiTask>>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    // The delegates write through the caller's MutableState objects, which is how results reach
    // TasksScreen.
    var progress by progressState
    var tasks by tasksState
    var error by errorState
    var loading by loadingState
    runCatching { ApiClient.getObject("/tasks") }
        .onSuccess { obj ->
            progress = obj.optJSONObject("level")?.let(::parseLevelProgress)
            val arr = obj.optJSONArray("list")
            // Each entry is parsed on its own, so a malformed entry is dropped without failing the
            // rest. Five entries with index 2 bad yield four tasks. When "list" is absent, the
            // range is 0 until 0, so arr!! is never reached and tasks becomes empty.
            tasks = (0 until (arr?.length() ?: 0)).mapNotNull { i -> runCatching { parseTask(arr!!.getJSONObject(i)) }.getOrNull() }
            error = null
        }
        .onFailure { error = it.message ?: "加载失败" }
    // loading is cleared after both success and failure.
    loading = false
}

@Composable
private fun LevelCard(p: ApiLevelProgress) {
    val s = LocalGlassStyle.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(s.cardBackground)
            .border(1.dp, s.cardBorder, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(CircleShape)
                        .background(s.accent.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${p.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = s.accent)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("Lv.${p.level}", color = s.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("${p.exp} 经验", color = s.textSecondary, fontSize = 11.5.sp)
                }
                Text("${p.percent}%", color = s.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
            // 进度条
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(7.dp)
                    .clip(CircleShape)
                    .background(s.textSecondary.copy(alpha = 0.15f)),
            ) {
                // The fill fraction is percent/100 clamped to [0, 1]. A value of 45 fills 0.45 of
                // the track. A value of 130 fills it fully, and a negative value leaves it empty.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction = (p.percent / 100f).coerceIn(0f, 1f))
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(s.accent),
                )
            }
            Spacer(Modifier.height(7.dp))
            // The remaining experience is levelNeed - levelExp, floored at 0. With 80/100 the text
            // shows 20. With 120/100 it shows 0 rather than a negative number.
            Text(
                text = "本级 ${p.levelExp}/${p.levelNeed}，距 Lv.${p.level + 1} 还差 ${(p.levelNeed - p.levelExp).coerceAtLeast(0)} 经验",
                color = s.textSecondary.copy(alpha = 0.8f),
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
internal fun TaskCard(t: ApiTask, onClaim: () -> Unit) {
    val s = LocalGlassStyle.current
    // A task is claimable only when it is done and not yet claimed.
    val canClaim = t.done && !t.claimed
    // The target is floored at 1 so a zero target cannot divide by zero. The ratio is then
    // clamped. 3/5 gives 0.6, and progress 2 with target 0 gives 2/1, clamped to 1.0.
    val ratio = (t.progress.toFloat() / t.target.coerceAtLeast(1)).coerceIn(0f, 1f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(s.cardBackground)
            .border(1.dp, s.cardBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 图标胶囊
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (t.claimed) s.accent.copy(alpha = 0.08f) else s.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // Claimed tasks get a dimmed icon and a lighter capsule, so finished work reads as
            // inactive.
            Icon(taskIcon(t.icon), null, modifier = Modifier.size(18.dp), tint = if (t.claimed) s.textSecondary.copy(alpha = 0.6f) else s.accent)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(t.title, color = s.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(6.dp))
                // The coin part appears only when rewardCoins is positive. 10 exp and 0 coins
                // gives "+10经验". With 5 coins it gives "+10经验 +5金币".
                Text(
                    text = "+${t.rewardExp}经验${if (t.rewardCoins > 0) " +${t.rewardCoins}金币" else ""}",
                    color = s.accent.copy(alpha = 0.85f),
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(t.descr, color = s.textSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(7.dp))
            // 进度
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(s.textSecondary.copy(alpha = 0.15f)),
                ) {
                    // The bar uses full accent only once the task is done. Otherwise it uses a
                    // 0.55-alpha accent.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = ratio)
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(if (t.done) s.accent else s.accent.copy(alpha = 0.55f)),
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The raw counts are shown unclamped. Progress past the target, such as 7/5, is
                // printed as is while the bar stays full.
                Text("${t.progress}/${t.target}", color = s.textSecondary, fontSize = 10.5.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        // 操作胶囊
        val (label, clickable) = when {
            t.claimed -> "已完成" to false
            canClaim -> "领取" to true
            else -> "进行中" to false
        }
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(if (canClaim) s.accent else s.textSecondary.copy(alpha = 0.12f))
                .then(
                    if (clickable) Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClaim) else Modifier
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text(label, color = if (canClaim) Color.White else s.textSecondary, fontSize = 11.5.sp, fontWeight = if (canClaim) FontWeight.SemiBold else FontWeight.Normal)
        }
    }
}

@Composable
fun BadgesScreen(userId: Int = 0, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val s = LocalGlassStyle.current
    var owned by remember { mutableStateOf(0) }
    var total by remember { mutableStateOf(0) }
    var badges by remember { mutableStateOf<List<ApiBadge>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to refetch for the same userId, because it is a
    // key of the LaunchedEffect below.
    var reloadKey by remember { mutableStateOf(0) }
    // userId > 0 看他人勋章墙；否则看自己
    val showSkel = rememberSkeletonVisible("badges:$userId")
    // A change to either key cancels a running fetch and starts a new one.
    LaunchedEffect(userId, reloadKey) {
        // A positive userId adds a query: 42 gives "/badges?user_id=42". A value of 0 or below
        // requests plain "/badges".
        val q = if (userId > 0) "?user_id=$userId" else ""
        runCatching { ApiClient.getObject("/badges$q") }
            .onSuccess { obj ->
                owned = obj.optInt("owned")
                total = obj.optInt("total")
                val arr = obj.optJSONArray("list")
                // Badges are parsed per entry, as tasks are. A bad entry is skipped, and a missing
                // "list" yields an empty wall.
                badges = (0 until (arr?.length() ?: 0)).mapNotNull { i -> runCatching { parseBadge(arr!!.getJSONObject(i)) }.getOrNull() }
                error = null
            }
            .onFailure { error = it.message ?: "加载失败" }
        loading = false
    }
    Column(modifier = modifier.fillMaxSize()) {
        GlassTopBar(title = "勋章", onBack = onBack)
        when {
            showSkel -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SkeletonBox(Modifier.fillMaxWidth().height(60.dp), RoundedCornerShape(14.dp))
                repeat(3) { SkeletonBox(Modifier.fillMaxWidth().height(110.dp), RoundedCornerShape(14.dp)) }
            }
            // The retry resets the error and bumps reloadKey, which relaunches the effect above.
            error != null && badges.isEmpty() -> ErrorState(error!!) { error = null; loading = true; reloadKey++ }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
                ) {
                    item {
                        Text(
                            text = "已获得 $owned / $total",
                            color = s.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(bottom = 10.dp),
                        )
                    }
                    // 网格：每行 3 个
                    val rows = badges.chunked(3)
                    // Each row's key is its badge codes joined together. Two rows that join to the
                    // same string would make a duplicate key, which LazyColumn rejects, so badge
                    // codes need to be unique.
                    items(rows, key = { row -> row.joinToString { it.code } }) { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            row.forEach { b -> BadgeCell(b, Modifier.weight(1f)) }
                            // Short rows are padded with weighted spacers. A one-badge row gets
                            // two spacers, so every cell keeps one third of the width.
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BadgeCell(b: ApiBadge, modifier: Modifier = Modifier) {
    val s = LocalGlassStyle.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (b.owned) s.accent.copy(alpha = 0.10f) else s.cardBackground)
            .border(1.dp, if (b.owned) s.accent.copy(alpha = 0.45f) else s.cardBorder, RoundedCornerShape(14.dp))
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (b.owned) s.accent.copy(alpha = 0.20f) else s.textSecondary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(badgeIcon(b.icon), null, modifier = Modifier.size(19.dp), tint = if (b.owned) s.accent else s.textSecondary.copy(alpha = 0.5f))
        }
        Spacer(Modifier.height(8.dp))
        // The name is kept to one line and the description to two. Both are ellipsized so cells in
        // a row keep similar heights.
        Text(b.name, color = if (b.owned) s.textPrimary else s.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(3.dp))
        Text(
            text = b.descr,
            color = s.textSecondary.copy(alpha = 0.7f),
            fontSize = 9.5.sp,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

// 图标映射
private fun taskIcon(code: String): ImageVector = when (code) {
    "calendar" -> AppIcons.calendar
    "edit" -> Icons.Filled.Edit
    "comment" -> AppIcons.comment
    "like" -> Icons.Filled.Favorite
    "star" -> Icons.Filled.Star
    "user" -> AppIcons.group
    else -> AppIcons.Topic.flash
}
/**
 * Badge icon codes go through the task icon table, so any code it does not list falls back to the
 * flash icon.
 */
private fun badgeIcon(code: String): ImageVector = taskIcon(code)
