/*
 * Keeps the login token and current user as Compose state, so readers recompose when either
 * changes. The token persists in private SharedPreferences and is mirrored into ApiClient.token,
 * while the user lives only in memory and is filled by restore, refresh or save.
 */
package com.ralriren.app.ui.api

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class AppSession(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    var token by mutableStateOf(prefs.getString(KEY_TOKEN, null))
        private set
    var user by mutableStateOf<ApiUser?>(null)
        private set
    var restoring by mutableStateOf(false)
        private set

    /**
     * False right after construction, even with a stored token, until a /me fetch or save sets
     * user.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank() && user != null

    init {
        ApiClient.token = token
    }

    /** 恢复会话：有 token 时拉 /me，服务端拒绝该 token（401）则清空。 */
    suspend fun restore() {
        if (token.isNullOrBlank()) return
        restoring = true
        // Only the server refusing the token clears the session; a network error or cancellation
        // keeps the stored token for the next start.
        val result = runCatching { ApiClient.getObject("/me") }
        restoring = false
        result
            .onSuccess { user = parseUser(it) }
            .onFailure { if ((it as? ApiException)?.isUnauthorized == true) clear() }
    }

    fun save(newToken: String, newUser: ApiUser) {
        token = newToken
        user = newUser
        ApiClient.token = newToken
        // apply writes to disk in the background, and the in-memory state above is already
        // updated.
        prefs.edit().putString(KEY_TOKEN, newToken).apply()
    }

    suspend fun refresh() {
        if (token.isNullOrBlank()) return
        // Unlike restore, any failure here, a 401 included, leaves token and user as they were.
        runCatching { ApiClient.getObject("/me") }
            .onSuccess { user = parseUser(it) }
    }

    fun updateUser(newUser: ApiUser) {
        user = newUser
    }

    fun clear() {
        token = null
        user = null
        ApiClient.token = null
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
    }
}
