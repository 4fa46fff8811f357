/*
 * Turns a per-task contentType function into an index-based one by looking up each task in items.
 */
package com.ralriren.app.ui.growth

import com.ralriren.app.ui.api.ApiTask

/** LazyListScope.items(contentType) — 按下标取条目再求 contentType. */
class TasksItemsContentType(
    private val contentType: (ApiTask) -> Any?,
    private val items: List<ApiTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
