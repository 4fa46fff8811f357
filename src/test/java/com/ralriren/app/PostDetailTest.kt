/*
 * Runs Robolectric UI tests for the post detail page. Each test starts from the demo session and
 * opens a post from the feed with openPost. action finds the detail's action buttons by their
 * vertical position beside the 收藏 button, so tests address them by index. Results are compared
 * with what the stub server's API reports: fresh comment counts, hot or new comment order, likes,
 * follows, favorites and poll totals. The share intent is checked as recorded by Robolectric. Some
 * changes are made outside the UI, as another user or directly through ApiClient, to check that
 * the detail reads current data.
 */
package com.ralriren.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

const val FIRST_TITLE = "分享：我的开发环境配置" // post 26, the feed's newest
const val POLL_TITLE = "你们的项目用什么做状态管理？" // post 24

/** Opens post [id] from the feed: scrolled to by its key, then its title clicked. */
fun AndroidComposeTestRule<*, *>.openPost(id: Int, title: String) {
    // The newest title marks the feed as loaded before scrolling.
    awaitText(FIRST_TITLE)
    // The first node that scrolls by key is taken as the feed. Its keys are post ids, so the row
    // is brought into view without knowing its index.
    onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(id)
    onNodeWithText(title).performClick()
    // Callers rely on the detail title being shown when this returns.
    awaitText("帖子详情")
}

/** The detail's action row, left to right: 0 like, 1 comment, 2 share, 3 favorite. */
fun AndroidComposeTestRule<*, *>.action(i: Int): SemanticsNodeInteraction {
    // Anchors the row on the vertical centre of the 收藏 button.
    val y = onNodeWithContentDescription("收藏").fetchSemanticsNode().boundsInRoot.center.y
    // Any clickable node whose centre lies within 4 px of that line counts as part of the row.
    // Indices follow tree order, which the doc comment gives as left to right.
    return onAllNodes(hasClickAction() and SemanticsMatcher("on the action row") { abs(it.boundsInRoot.center.y - y) < 4f })[i]
}

/** The post detail, its actions, comments and the poll. */
@RunWith(AndroidJUnit4::class)
class PostDetailTest {
    private val app = appRules(loginAs = "demo")

    @get:Rule
    val rules = app.chain

    private val compose get() = app.compose

    /**
     * Top edge of a text in root coordinates, used to compare the order of comments on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getBoundsInRoot().top

    @Test
    fun detailShowsPostFreshFromServerWithCommentsHotOrNew() {
        compose.openPost(26, FIRST_TITLE)
        compose.awaitText("#效率")
        // the link card, then the two images between it and the action row
        assertTrue(compose.onNodeWithContentDescription("收藏").getBoundsInRoot().top - compose.awaitText("https://github.com").getBoundsInRoot().bottom > 120.dp)
        // Goes back to the feed so the post can be reopened after the server changes.
        compose.onNodeWithContentDescription("返回").performClick()
        // kotlinfan comments on post 24 through the API while the feed still holds the older
        // count.
        app.server.asUser("kotlinfan") { ApiClient.postObject("/posts/24/comments", mapOf("content" to "Redux 也不错")) }
        compose.openPost(24, POLL_TITLE)
        compose.awaitText("评论 3") // as the server has it now, not the feed's copy (2)
        compose.onNodeWithText("像素画师").assertExists()
        compose.onNodeWithText("#投票").assertExists()
        compose.onNodeWithText("投票 · 单选").assertExists()
        // Scrolls the detail list to its second item so the comments come into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        compose.awaitText("Redux 也不错")
        assertTrue(top("StateFlow 一把梭") < top("MVI 写起来样板代码有点多")) // hot: 3 likes first
        compose.onNodeWithText("最新").performClick()
        // Under 最新 the new comment leads and the other two swap places. waitUntil allows time for
        // the reload.
        compose.waitUntil(10_000) { top("Redux 也不错") < top("MVI 写起来样板代码有点多") && top("MVI 写起来样板代码有点多") < top("StateFlow 一把梭") }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Scrolls back to the top, where the topic tag opens its topic page.
        compose.onNodeWithText("#投票").performClick()
        compose.awaitText("话题详情")
    }

    @Test
    fun likeFollowFavoriteAndShareThePost() {
        compose.openPost(26, FIRST_TITLE)
        // Local suspend helper; each call is a fresh request for the post's server state.
        suspend fun post() = ApiClient.getObject("/posts/26")
        val likes = runBlocking { post().getInt("likes") }
        compose.action(0).performClick()
        // The on-screen count rises by one before the server is checked.
        compose.awaitText("${likes + 1}")
        compose.awaitServer { post().getBoolean("liked") }
        compose.action(0).performClick()
        compose.awaitText("$likes")
        // Unliking must restore the exact count on the server, not only clear the flag.
        compose.awaitServer { !post().getBoolean("liked") && post().getInt("likes") == likes }

        compose.onNodeWithText("+ 关注").performClick()
        compose.awaitText("已关注")
        // The follow must be stored for user 6.
        compose.awaitServer { ApiClient.getObject("/users/6").getBoolean("followed") }

        // Index 3 is the favorite action; the second tap removes it again.
        compose.action(3).performClick()
        compose.awaitText("已收藏")
        compose.awaitServer { post().getBoolean("favorited") }
        compose.action(3).performClick()
        compose.awaitText("已取消收藏")
        compose.awaitServer { !post().getBoolean("favorited") }

        // Sharing starts a chooser, which Robolectric records instead of showing.
        compose.action(2).performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent that carries the text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text must contain both the title and the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.let { FIRST_TITLE in it && "https://github.com" in it })
    }

    @Test
    fun commentOnThePostAndLikeAComment() {
        compose.openPost(26, FIRST_TITLE)
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        compose.awaitText("配置很干净！")
        compose.onNodeWithContentDescription("点赞").performClick()
        // Post 26 has one comment until this test adds another (the count reaches 2 below), so
        // element 0 is the one just liked.
        compose.awaitServer { ApiClient.getArray("/posts/26/comments?sort=new").getJSONObject(0).getBoolean("liked") }
        // Action 1 opens the comment input.
        compose.action(1).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("收藏了，谢谢分享")
        compose.onNodeWithText("发送").performClick()
        compose.awaitText("收藏了，谢谢分享")
        compose.awaitText("评论 2")
        // The count goes from 1 to 2 both on screen and on the server.
        compose.awaitServer { ApiClient.getObject("/posts/26").getInt("comments") == 2 }
    }

    @Test
    fun voteShowsResultBarsAndTheServerCountsIt() {
        compose.openPost(24, POLL_TITLE)
        // The poll starts at 5 votes in total.
        compose.awaitText("共 5 票")
        compose.onNodeWithText("MVI").performClick()
        // The server total rises by one to 6 before the screen is checked.
        compose.awaitServer { ApiClient.getObject("/posts/24").getJSONObject("poll").getInt("total") == 6 }
        compose.awaitText("共 6 票")
        compose.awaitText("33%") // MVI's 2 of 6, as the server computed it
        // The voted marker shows once the vote is counted.
        compose.onNodeWithContentDescription("已投").assertExists()
    }

    @Test
    fun voteTheServerRefusesShowsItsMessageAndNoResults() {
        compose.openPost(24, POLL_TITLE)
        compose.awaitText("共 5 票")
        // The vote goes through ApiClient as demo for option id 8, before the UI tries to vote.
        runBlocking { ApiClient.postObject("/posts/24/vote", mapOf("option_ids" to "8")) } // demo voted elsewhere meanwhile
        compose.onNodeWithText("MVI").performClick()
        compose.awaitText("你已经投过票了")
        // No percentage text anywhere: the refusal must not show results.
        assertTrue(compose.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
