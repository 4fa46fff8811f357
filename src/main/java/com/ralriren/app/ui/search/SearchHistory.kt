package com.ralriren.app.ui.search

import android.content.Context

/** 本地最近搜索词（SharedPreferences 持久化，最多 10 条，去空去重） */
object SearchHistory {
    private const val FILE = "search"
    private const val KEY = "history"
    private const val MAX = 10

    fun load(ctx: Context): List<String> {
        val raw = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY, "") ?: ""
        return raw.split("\u0001").filter { it.isNotBlank() }
    }

    fun push(ctx: Context, kw: String): List<String> {
        // Pushing "a" onto [b, a, c] removes the old "a" and prepends it, giving [a, b, c];
        // anything past ten entries is cut off.
        val list = load(ctx).filterNot { it == kw }
            .let { listOf(kw) + it }.take(MAX)
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, list.joinToString("\u0001")).apply()
        return list
    }

    fun clear(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }
}
