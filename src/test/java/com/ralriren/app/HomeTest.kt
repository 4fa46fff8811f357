/*
 * Drives the home feed under Robolectric and checks what it shows against the stub server's API
 * through ApiClient. HomeTest starts with the demo session and reads expected titles, like counts
 * and unread state from the server. It then scrolls, taps and likes in the UI and waits until the
 * server agrees. HomeOfflineTest orders its rules so the server is stopped before the app
 * launches, then restarts it on the same port before tapping retry. The helpers feed and
 * likeButton find nodes by semantics rather than by fixed positions.
 */
package com.ralriren.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/**
 * Most tests wait for this title as the sign that the feed's first page has loaded.
 */
const val NEWEST = "分享：我的开发环境配置" // post 26

/** The home feed's LazyColumn (the banner pager scrolls sideways). */
fun ComposeTestRule.feed() =
    onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

/** Waits for the like button of the feed row titled [title] to show the count [likes]. */
fun ComposeTestRule.likeButton(title: String, likes: Int): SemanticsNodeInteraction {
    // A row's button must be clickable, show the count and have the title as an ancestor, so the
    // same number elsewhere on screen is not matched. Because the count changes after a tap, the
    // count is part of the match.
    val button = hasClickAction() and hasText("$likes") and hasAnyAncestor(hasText(title))
    // Polls for up to 10 s because the count changes only after the app reacts to a tap. onFirst
    // then takes the first match if more than one node fits.
    waitUntil(10_000) { onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(button).onFirst()
}

/** The home feed with the demo user's stored session. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    private val app = appRules(loginAs = "demo")

    @get:Rule
    val rules = app.chain

    private val compose get() = app.compose

    @Test
    fun feedShowsBannersAndPagesNewestFirstOnScroll() {
        // Fetches up to 50 posts in one call so titles for all 26 ids are known before scrolling.
        // runBlocking is needed because getObject suspends.
        val list = runBlocking { ApiClient.getObject("/posts", mapOf("size" to "50")) }.getJSONArray("list")
        // Maps post id to title, e.g. 26 to NEWEST, so each row can be checked by its text.
        val titles = (0 until list.length()).associate { list.getJSONObject(it).let { p -> p.getInt("id") to p.getString("title") } }
        compose.awaitText("Compose 专题周").assertIsDisplayed()
        val feed = compose.feed()
        // IndexForKey gives the LazyColumn position of a key, or -1 when no loaded row has it,
        // which the next assertion relies on.
        fun index(post: Int) = feed.fetchSemanticsNode().config[SemanticsProperties.IndexForKey](post) // rows are keyed by post id
        assertEquals(-1, index(6)) // only the first page (posts 26..7) so far
        // Walks from newest to oldest and looks each index up fresh, since rows loaded later
        // change the list.
        for (post in 26 downTo 1) {
            if (post == 6) compose.waitUntil(10_000) { index(6) >= 0 } // the end of page 1 loads page 2
            feed.performScrollToIndex(index(post))
            compose.onNodeWithText(titles.getValue(post)).assertIsDisplayed()
        }
        // Rows must sit at consecutive indices in id order: post p at index(26) + 26 - p, e.g.
        // post 1 at index(26) + 25. No row may be missing, duplicated or out of order across the
        // page boundary.
        assertEquals((26 downTo 1).map { index(26) + 26 - it }, (26 downTo 1).map(::index))
        // Reached only after the last row, so the end text must show once both pages are in.
        compose.awaitText("没有更多了")
        // The round trip through the 板块 tab leaves the home tab and comes back to it.
        compose.tab("板块").performClick()
        compose.awaitText("8 个板块")
        compose.tab("首页").performClick()
        compose.awaitText("Compose 专题周") // the banners load again on return
    }

    @Test
    fun headerOpensSearchWithTheQueryCreatePostAndNotifications() {
        // Each test first waits for the newest post, so taps land on a loaded screen.
        compose.awaitText(NEWEST)
        // The header icon is found by content description and the screen's button below by text,
        // since both carry the label 搜索.
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("协程")
        compose.onNodeWithText("搜索").performClick()
        // Waits until a text field holds the query, i.e. the query was carried into the Search
        // screen's field.
        compose.waitUntil { compose.onAllNodes(hasSetTextAction() and hasText("协程")).fetchSemanticsNodes().isNotEmpty() }
        compose.awaitText("协程取消的那些坑") // searched on entry, no second tap
        compose.back() // only the Search screen has one
        // The create-post and notification buttons are each checked by the title of the page they
        // open.
        compose.onNodeWithContentDescription("发布").performClick()
        compose.awaitText("发帖")
        compose.back()
        compose.onNodeWithContentDescription("通知").performClick()
        compose.awaitText("消息")
    }

    @Test
    fun likeAndUnlikeFromTheFeed() {
        compose.awaitText(NEWEST)
        // Reads the server's current count rather than assuming one, so the test does not depend
        // on post 26's earlier state.
        val before = runBlocking { ApiClient.getObject("/posts/26").getInt("likes") }
        compose.likeButton(NEWEST, before).performClick()
        // Polls the API until the like is stored with the count one higher; the next step then
        // finds the button by that new count.
        compose.awaitServer { ApiClient.getObject("/posts/26").let { it.getBoolean("liked") && it.getInt("likes") == before + 1 } }
        compose.likeButton(NEWEST, before + 1).performClick()
        compose.awaitServer { ApiClient.getObject("/posts/26").let { !it.getBoolean("liked") && it.getInt("likes") == before } }
        // After unliking, the button must show the original count again.
        compose.likeButton(NEWEST, before).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun unreadDotShowsUntilNotificationsAreOpened() {
        compose.awaitText(NEWEST)
        // The dot is checked by the pixels drawn in the bell's bounds, which needs the NATIVE
        // graphics mode set above so Robolectric draws real pixels.
        compose.waitUntil(10_000) { dotPixels() > 0 }
        compose.onNodeWithContentDescription("通知").performClick()
        compose.awaitText("消息")
        // Opening notifications must mark them all read on the server before the dot is expected
        // to vanish.
        compose.awaitServer { ApiClient.getObject("/notifications").getInt("unread") == 0 }
        compose.back()
        compose.awaitText(NEWEST)
        // Back on the feed, no pixel of the dot's colour may remain.
        compose.waitUntil(10_000) { dotPixels() == 0 }
    }

    /** Pixels of the theme's likeColor (0xFFFF4D6D) inside the bell button, as drawn on screen. */
    private fun dotPixels(): Int {
        // Bounds in window coordinates, matching a render of the whole decor view.
        val bell = compose.onNodeWithContentDescription("通知").fetchSemanticsNode().boundsInWindow
        var count = 0
        // runOnIdle renders only after pending recomposition has settled.
        compose.runOnIdle {
            val shot = render(compose.activity.window.decorView)
            // Scans each pixel inside the bell's rectangle, truncating its float bounds to ints.
            for (x in bell.left.toInt() until bell.right.toInt()) for (y in bell.top.toInt() until bell.bottom.toInt()) {
                val c = shot.getPixel(x, y)
                // Counts a pixel when red, green and blue each lie within 23 of 0xFF, 0x4D and
                // 0x6D, so anti-aliased shades still count. For example, red 0xF0 passes
                // (difference 15) but 0xE0 does not (31).
                if (abs((c shr 16 and 255) - 0xFF) < 24 && abs((c shr 8 and 255) - 0x4D) < 24 && abs((c and 255) - 0x6D) < 24) count++
            }
        }
        return count
    }
}

/** The feed's error path: the server is down when the app starts, retry loads once it is back. */
@RunWith(AndroidJUnit4::class)
class HomeOfflineTest {
    private val app = appRules()
    /**
     * Holds the stub server's port so the restarted server takes the address the app already uses.
     */
    private var port = 0
    /**
     * Stops the server after it has started and before the compose rule launches the app, an order
     * the RuleChain below enforces.
     */
    private val serverDown = object : ExternalResource() {
        override fun before() {
            port = app.server.server.port
            app.server.server.stop()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app.server).around(serverDown).around(app.compose)

    @Test
    fun feedErrorRetriesOnceTheServerIsBack() {
        app.compose.awaitText("重试")
        // Assigned back into app.server so later reads of app.server.server see the running
        // instance.
        app.server.server = StubServer.start(port)
        // The newest title can appear only if the retry reached the restarted server.
        app.compose.onNodeWithText("重试").performClick()
        app.compose.awaitText(NEWEST)
    }
}
