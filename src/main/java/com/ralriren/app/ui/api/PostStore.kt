package com.ralriren.app.ui.api

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf

/**
 * 动态的"响应式缓存"——一份数据，多处共享。
 *
 * 全局从 postId 到 ApiPost 的映射存在 mutableStateMapOf，
 * 另有一份 id 顺序列表。
 */
object PostStore {
    private val map = mutableStateMapOf<Int, ApiPost>()

    /** 保留顺序 */
    private val order = mutableStateListOf<Int>()

    /** 批量播种列表 */
    fun seed(list: List<ApiPost>, append: Boolean = false) {
        // Only the order is reset. Old posts stay in the map and remain reachable through get().
        if (!append) order.clear()
        list.forEach { p ->
            if (!order.contains(p.id)) order.add(p.id)  // 新出现的 id 按顺序追加在末尾
            map[p.id] = p
        }
    }

    fun get(id: Int): ApiPost? = map[id]
    fun ordered(): List<ApiPost> = order.mapNotNull { map[it] }

    /** 原地更新 */
    fun update(id: Int, transform: (ApiPost) -> ApiPost) {
        val old = map[id] ?: return
        map[id] = transform(old)
    }

    /** 覆盖单条 */
    fun upsert(p: ApiPost) {
        // An id that is already in the order keeps its position, and only its data is replaced.
        if (!order.contains(p.id)) order.add(0, p.id)
        map[p.id] = p
    }

    /** 清空 */
    fun clear() {
        map.clear()
        order.clear()
    }
}
