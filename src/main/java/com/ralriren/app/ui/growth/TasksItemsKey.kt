/*
 * Turns a per-task string key into an index-based key by looking up items.
 */
package com.ralriren.app.ui.growth

import com.ralriren.app.ui.api.ApiTask

/** LazyListScope.items(key) — 按下标取条目再求 key. */
class TasksItemsKey(
    private val key: (ApiTask) -> String,
    private val items: List<ApiTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
