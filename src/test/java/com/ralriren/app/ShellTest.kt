/*
 * Runs Robolectric tests of the app shell: first-launch privacy consent, restoring the stored
 * session and theme, tab and back navigation, the theme choice in Settings, and the crash log.
 * ShellTest, StartTest and ShellNavTest build their rules with appRules. StartTest puts an
 * ExternalResource ahead of the app chain so a preference is written before launch. Results are
 * checked on screen and in the legal, settings and session preference files. textColor reads the
 * colour from the text layout result rather than from a screenshot. CrashLogTest calls the
 * application's onCreate directly and swaps the JVM's default uncaught-exception handler around
 * it.
 */
package com.ralriren.app

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.io.File

/** A bottom tab (首页 / 板块 / 我的): the clickable node, not a page title of the same text. */
fun ComposeTestRule.tab(label: String) = onNode(hasText(label) and hasClickAction())

/** The colour a text is drawn in, e.g. the theme's textPrimary. */
private fun ComposeTestRule.textColor(text: String): Color {
    // GetTextLayoutResult fills the passed list with the node's layout, and the colour comes from
    // that layout's input style.
    val layouts = mutableListOf<TextLayoutResult>()
    onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
    return layouts[0].layoutInput.style.color
}

/**
 * Taps the on-screen back button found by the content description 返回; this is not the system back.
 */
fun ComposeTestRule.back() = onNodeWithContentDescription("返回").performClick()

/**
 * The light theme's expected text colour, compared with textColor.
 */
private val LIGHT_TEXT = Color(0xFF1A1530)

/** The start through the manifest, and the privacy consent on first launch. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    // agreed = false so the consent dialog shows at launch.
    private val app = appRules(agreed = false)

    @get:Rule
    val rules = app.chain

    private val compose get() = app.compose

    @Test
    fun firstLaunchShowsConsentOverTheFeedAndAgreeingIsRemembered() {
        compose.awaitText("隐私政策与用户协议").assertIsDisplayed()
        // Confirms the manifest launches the app's own Application class.
        assertTrue(compose.activity.application is RalrirenApplication)
        // Text behind the dialog is already present while the consent is up.
        compose.awaitText("新人任务开启")
        // Each link opens its document, and the page's 返回 text returns to the dialog.
        for ((link, doc) in listOf("《隐私政策》" to "听澜里隐私政策", "《用户协议》" to "听澜里用户协议")) {
            compose.onNodeWithText(link).performClick()
            compose.awaitText(doc, substring = true).assertIsDisplayed()
            compose.onNodeWithText("返回").performClick()
        }
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitForIdle()
        // Agreement is stored under privacy_agreed in the legal preferences.
        assertTrue(compose.activity.getSharedPreferences("legal", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false))
        assertTrue(compose.onAllNodesWithText("同意并继续").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun decliningQuits() {
        compose.awaitText("不同意并退出").performClick()
        compose.waitForIdle()
        // Declining finishes the activity and leaves the flag unset.
        assertTrue(compose.activity.isFinishing)
        assertFalse(compose.activity.getSharedPreferences("legal", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false))
    }
}

/** A stored session (demo) and a stored dark theme at launch; logging out. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    private val app = appRules(loginAs = "demo")
    /**
     * Writes Dark before the app starts; commit writes synchronously, so the value is in place at
     * launch.
     */
    private val darkStored = object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("theme_mode", "Dark").commit()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(darkStored).around(app.chain)

    private val compose get() = app.compose

    @Test
    fun launchRestoresTheStoredSessionAndTheme() {
        // The edit button on one's own post reads the restored session (the Profile tab would refetch it).
        val own = "第一次用 Compose 写列表，求指点"
        compose.awaitText(NEWEST)
        compose.feed().performScrollToNode(hasText(own))
        compose.onNodeWithText(own).performClick()
        // Matches the whole description 编辑 only, not longer ones that contain it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescriptionExactly("编辑")).fetchSemanticsNodes().isNotEmpty() }
        compose.back()
        compose.tab("我的").performClick()
        compose.awaitText("阿澜")
        // White text shows the dark theme was applied from storage.
        assertEquals(Color.White, compose.textColor("阿澜"))
        compose.onNodeWithText("设置").performClick()
        // Settings shows the stored mode.
        compose.awaitText("深色").assertIsDisplayed()
    }

    @Test
    fun logoutFromSettingsClearsTheSession() {
        compose.tab("我的").performClick()
        compose.awaitText("阿澜")
        compose.onNodeWithText("设置").performClick()
        compose.awaitText("退出登录").performClick()
        compose.awaitText("登录 / 注册，参与社区互动")
        // The stored token is removed from the session preferences.
        assertNull(compose.activity.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", null))
    }
}

/** Tabs and back; the theme mode in Settings. */
@RunWith(AndroidJUnit4::class)
class ShellNavTest {
    private val app = appRules()

    @get:Rule
    val rules = app.chain

    private val compose get() = app.compose

    @Test
    fun tabsSwitchBackPopsPushedPagesAndLeavesAtTheRoot() {
        compose.awaitText(NEWEST)
        compose.tab("板块").performClick()
        compose.awaitText("8 个板块")
        compose.tab("我的").performClick()
        // With these rules the Profile tab shows the guest, 游客.
        compose.awaitText("游客")
        compose.onNodeWithText("设置").performClick()
        compose.awaitText("外观")
        // System back through the dispatcher, on the UI thread, pops Settings off the stack.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText("游客")
        assertTrue(compose.onAllNodesWithText("外观").fetchSemanticsNodes().isEmpty())
        assertFalse(compose.activity.isFinishing)
        // At the root, back leaves the app and the activity finishes.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun themeModeIsAppliedAtOnceAndRemembered() {
        val prefs = compose.activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        compose.tab("我的").performClick()
        compose.onNodeWithText("设置").performClick()
        compose.awaitText("跟随系统")
        // Under the follow-system mode the text uses the light colour here.
        assertEquals(LIGHT_TEXT, compose.textColor("外观"))
        choose("深色模式")
        compose.awaitText("深色")
        assertEquals(Color.White, compose.textColor("外观"))
        // The choice is stored as Dark, and further down as FollowSystem.
        assertEquals("Dark", prefs.getString("theme_mode", null))
        choose("跟随系统")
        assertEquals(LIGHT_TEXT, compose.textColor("外观"))
        assertEquals("FollowSystem", prefs.getString("theme_mode", null))
    }

    /**
     * Picks the option inside the popup so the same text on the page is not matched. waitForIdle
     * lets the theme apply before colours are read.
     */
    private fun choose(option: String) {
        compose.onNodeWithText("外观").performClick()
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }
}

/** An uncaught exception is written to files/crash/last_crash.txt, then handed on. */
@RunWith(AndroidJUnit4::class)
class CrashLogTest {
    @Test
    fun uncaughtExceptionIsLoggedThenHandedOn() {
        // The application instance Robolectric created for this test.
        val app = ApplicationProvider.getApplicationContext<RalrirenApplication>()
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // A recording handler becomes the previous default, so handing on can be observed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            app.onCreate() // installs the app's handler over the one above
            val boom = IllegalStateException("boom")
            // The uncaught handler runs on the dying thread, so join returns only after it has
            // finished and the file is written.
            Thread({ throw boom }, "crasher").apply { start(); join() }
            val log = File(app.filesDir, "crash/last_crash.txt").readText()
            // The log names the thread and the exception, and passing it as the message prints it
            // when the check fails.
            assertTrue(log, "thread: crasher" in log && "IllegalStateException: boom" in log)
            // It also holds the build's version name and code from BuildConfig.
            assertTrue(log, "app: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" in log)
            // The same exception object reached the earlier handler exactly once.
            assertEquals(listOf<Throwable>(boom), handedOn)
        } finally {
            // Restores the JVM-wide handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
