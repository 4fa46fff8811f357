package com.ralriren.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.PostStore
import com.ralriren.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Before the activity starts: a freshly seeded server stand-in on a free port, ApiClient pointed at
 * it, the shared in-memory state reset, the privacy consent stored (unless [agreed] is false) and,
 * with [loginAs], a session token stored the way LoginScreen's AppSession.save leaves it.
 */
class ServerRule(private val agreed: Boolean = true, private val loginAs: String? = null) : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        reviveComposeDispatcher()
        server = StubServer.start()
        ApiClient.baseUrl = server.baseUrl
        ApiClient.token = null
        PostStore.clear()
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("legal", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", agreed).commit()
        if (loginAs != null) {
            val token = runBlocking { ApiClient.postObject("/auth/login", mapOf("username" to loginAs, "password" to PASSWORDS.getValue(loginAs))) }
                .getString("token")
            context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        }
    }

    override fun after() {
        // Lets requests the app still had in flight land, and runs what they and the app left on the
        // main thread before Robolectric drops it.
        repeat(5) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        server.stop()
    }

    /**
     * Under the compose rule the app's coroutines go on on the IO thread that answered them, so Compose
     * may post its global dispatcher's run to the main thread after a test's last idle. Robolectric
     * drops that post between tests, and the dispatcher, marked as already posted, would never run
     * again (every later test: "Compose did not get idle"). Post it anew when that happened.
     */
    private fun reviveComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val posted = AndroidUiDispatcher::class.java.getDeclaredField("scheduledTrampolineDispatch").apply { isAccessible = true }
        if (posted.getBoolean(dispatcher)) {
            posted.setBoolean(dispatcher, false)
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    /** A call to the server as another seeded user, e.g. to like the demo user's post. */
    fun asUser(username: String, block: suspend () -> Unit) = runBlocking {
        val saved = ApiClient.token
        ApiClient.token = ApiClient.postObject("/auth/login", mapOf("username" to username, "password" to PASSWORDS.getValue(username))).getString("token")
        try { block() } finally { ApiClient.token = saved }
    }

    companion object {
        val PASSWORDS = mapOf("demo" to "demo123", "kotlinfan" to "kotlin123", "pixel" to "pixel123")
    }
}

/** The server rule around MainActivity's compose rule, so the server is up before the app starts. */
class AppRules(val server: ServerRule, val compose: AndroidComposeTestRule<*, MainActivity>) {
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)
}

fun appRules(agreed: Boolean = true, loginAs: String? = null) =
    AppRules(ServerRule(agreed, loginAs), createAndroidComposeRule<MainActivity>())

/** Waits (real time: the app talks to the server on IO threads) until [text] shows, then returns its first node. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring).onFirst()
}

/** Waits until a server-side condition holds (a request the app sent has arrived). */
fun ComposeTestRule.awaitServer(timeoutMillis: Long = 10_000, condition: suspend () -> Boolean) =
    waitUntil(timeoutMillis) { runBlocking { condition() } }
