/*
 * Keeps one in-progress post draft as a single JSON string in private SharedPreferences: save
 * overwrites it, load parses it back, and clear removes it, all through the application context.
 */
package com.ralriren.app.ui.post

import android.content.Context
import org.json.JSONObject

/** 草稿本地暂存：编辑中的帖子以 JSON 字符串存入 SharedPreferences */
object DraftStore {
    private const val FILE = "draft"
    private const val KEY = "post"

    fun save(ctx: Context, obj: JSONObject) {
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY, obj.toString()).apply()
    }

    fun load(ctx: Context): JSONObject? {
        val raw = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        // A stored value that no longer parses as JSON yields null instead of throwing.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    fun clear(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }
}
