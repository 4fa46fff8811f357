/*
 * Checks how `ApiClient` turns server errors into `ApiException` and how `AppSession.restore`
 * treats a saved token. Each test sends calls to the server from `ServerRule` and changes the
 * global `ApiClient.token` and `baseUrl` in between. The restore test covers three cases: a valid
 * token loads the user, an unreachable server keeps the token, and a rejected token is cleared
 * from the session, the client and the preferences.
 */
package com.ralriren.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiException
import com.ralriren.app.ui.api.AppSession
import com.ralriren.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** ApiClient's errors and AppSession.restore against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun errorsCarryTheServersMessageAnd401IsUnauthorized() {
        val wrong = assertThrows(ApiException::class.java) {
            runBlocking { ApiClient.postObject("/auth/login", mapOf("username" to "demo", "password" to "nope")) }
        }
        // A wrong password comes back as 400 with the server's message and is not treated as
        // unauthorized.
        assertEquals(400, wrong.code)
        assertEquals("用户名或密码错误", wrong.message)
        assertFalse(wrong.isUnauthorized)
        // The client token is global, so every later call in this test sends this value.
        ApiClient.token = "expired"
        val denied = assertThrows(ApiException::class.java) { runBlocking { ApiClient.getObject("/me") } }
        assertEquals("登录已过期，请重新登录", denied.message)
        assertTrue(denied.isUnauthorized)
    }

    @Test
    fun restoreKeepsAGoodTokensUserKeepsTheTokenOfflineAndClearsABadOne() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
        val token = runBlocking { ApiClient.postObject("/auth/login", mapOf("username" to "demo", "password" to "demo123")) }.getString("token")
        // `commit` writes synchronously, so the `restore` below reads the token.
        prefs.edit().putString("token", token).commit()
        val good = AppSession(context).apply { runBlocking { restore() } }
        assertTrue(good.isLoggedIn)
        assertEquals("阿澜", good.user?.nickname)
        // The server is started and closed at once, keeping only its URL, so requests there fail
        // to connect.
        ApiClient.baseUrl = StubServer.start().use { it.baseUrl } // offline: nothing listens there now
        val offline = AppSession(context).apply { runBlocking { restore() } }
        // When the server cannot be reached, restore keeps the token both in the session and in
        // the preferences.
        assertEquals(token, offline.token)
        assertEquals(token, prefs.getString("token", null))
        // Back on the live server, a token it rejects must be cleared in the session, the client
        // and the preferences.
        ApiClient.baseUrl = server.server.baseUrl
        prefs.edit().putString("token", "bogus").commit()
        val bad = AppSession(context).apply { runBlocking { restore() } }
        assertFalse(bad.isLoggedIn)
        assertNull(bad.token)
        assertNull(ApiClient.token)
        assertNull(prefs.getString("token", null))
    }
}
