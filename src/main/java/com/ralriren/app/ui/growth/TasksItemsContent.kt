/*
 * Draws one task row of a lazy list by index and runs that task's claim action. Each claim
 * launches a coroutine in scope that posts to the task's claim path. It then writes a toast
 * message into the shared toast state. On both success and failure it calls loadTasks with the
 * shared progress, tasks, error and loading states.
 */
package com.ralriren.app.ui.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiLevelProgress
import com.ralriren.app.ui.api.ApiTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TasksItemsContent(
    private val items: List<ApiTask>,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val progress: MutableState<ApiLevelProgress?>,
    private val tasks: MutableState<List<ApiTask>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws.
        val t = items[index]
        TaskCard(t, onClaim = {
            scope.launch {
                runCatching {
                    ApiClient.postObject("/tasks/${t.code}/claim")
                }.onSuccess { body ->
                    val exp = body.optInt("exp", 0)
                    // Missing fields count as 0, and coins are shown only when positive: exp 20
                    // with coins 0 gives "领取成功：+20 经验".
                    val coins = body.optInt("coins", 0)
                    toast.value = "领取成功：+$exp 经验" + if (coins > 0) " +$coins 金币" else ""
                    loadTasks(progress, tasks, error, loading)
                }.onFailure {
                    toast.value = it.message ?: "领取失败"
                    // 失败后同样刷新任务列表
                    loadTasks(progress, tasks, error, loading)
                }
            }
        })
    }
}
