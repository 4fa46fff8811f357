package com.ralriren.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity over the server stand-in, with the clicks and server reads the browse and me tests share. */
abstract class PagesTestBase(loginAs: String?) {
    protected val app = appRules(loginAs = loginAs)

    @get:Rule
    val rules = app.chain

    protected val compose get() = app.compose

    protected fun await(m: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(m).onFirst()
    }

    /** Clicks the first clickable node showing [text]: a tab, an entry, a button, a list row. */
    protected fun tap(text: String) = await(hasText(text) and hasClickAction()).performClick()

    /** A number shown with its label (profile stats and counts). */
    protected fun count(label: String, n: Int) = await(hasText(label) and hasText("$n"))

    protected fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    protected fun back() = compose.onNodeWithContentDescription("返回").performClick()

    protected fun get(path: String) = runBlocking { ApiClient.getObject(path) }
}

/** Logged in as demo: tag page, search, the Topics tab, user profiles and follow lists. */
@RunWith(AndroidJUnit4::class)
class BrowseTest : PagesTestBase("demo") {

    /** From the Home header's search box to the Search screen: a query is searched on entry, a blank box opens the suggestions. */
    private fun openSearch(q: String = "") {
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(q)
        tap("搜索")
        if (q.isEmpty()) compose.awaitText("热门话题")
    }

    @Test
    fun tagPageListsItsPostsPageByPage() {
        compose.awaitText("今天修了一个离谱的 bug")
        // 7 more #Bug posts make 11: a full first page of 10, the oldest alone on page 2
        app.server.asUser("kotlinfan") {
            repeat(7) { ApiClient.postObject("/posts", mapOf("title" to "Bug 新帖 $it", "tags" to "Bug")) }
        }
        tap("今天修了一个离谱的 bug")
        tap("#Bug")
        compose.awaitText("11 篇帖子")
        compose.awaitText("Bug 新帖 6")
        // scrolling to the end loads page 2, then the footer says the list has ended
        compose.waitUntil(10_000) {
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            compose.onAllNodesWithText("没有更多了").fetchSemanticsNodes().isNotEmpty()
        }
        compose.awaitText("RecyclerView 嵌套滑动冲突怎么解决？")
    }

    @Test
    fun searchFindsPostsAndUsersAndAUserOpensTheirProfile() {
        openSearch("zzz")
        compose.awaitText("没有找到「zzz」相关的内容")
        compose.onNode(hasSetTextAction()).performTextReplacement("Kotlin")
        tap("搜索")
        compose.awaitText("Kotlin 2.x 升级笔记")
        compose.awaitText("用户")
        tap("Kotlin / Compose，写代码也写文章") // the user row, by its bio
        compose.awaitText("@kotlinfan")
    }

    @Test
    fun searchHistoryRecallsAndClearsAndAHotTagSearches() {
        openSearch("布道")
        compose.awaitText("Kotlin / Compose，写代码也写文章")
        back()
        openSearch()
        tap("布道") // the history entry
        compose.awaitText("Kotlin / Compose，写代码也写文章")
        back()
        openSearch()
        tap("清空")
        gone("搜索历史")
        tap("Gradle") // a hot tag
        compose.awaitText("Gradle 构建提速：配置缓存实测")
        val prefs = compose.activity.getSharedPreferences("search", 0)
        assertEquals("Gradle", prefs.getString("history", null))
    }

    @Test
    fun topicsTabListsBoardsByGroupAndSubscribeReachesTheServer() {
        tap("板块")
        compose.awaitText("8 个板块")
        compose.awaitText("开发技术")
        compose.awaitText("社区生活")
        suspend fun android() = ApiClient.getArray("/topics").getJSONObject(0)
        val subscribed = compose.onAllNodesWithText("已订阅").fetchSemanticsNodes().size
        tap("订阅") // the first open board: Android 开发
        compose.awaitServer { android().getBoolean("subscribed") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已订阅").fetchSemanticsNodes().size == subscribed + 1 }
        tap("已订阅")
        compose.awaitServer { !android().getBoolean("subscribed") }
    }

    @Test
    fun userProfileShowsCountsAndPostsAndFollowToggles() {
        compose.awaitText("分享：我的开发环境配置")
        compose.onAllNodesWithContentDescription("一杯美式").onFirst().performClick()
        compose.awaitText("@coffee")
        compose.awaitText("没有咖啡写不了代码")
        val posts = runBlocking { ApiClient.getArray("/users/6/posts") }
        count("帖子", posts.length())
        for (i in 0 until posts.length()) compose.awaitText(posts.getJSONObject(i).getString("title"))
        count("关注", 3)
        count("粉丝", 0)
        tap("+ 关注")
        compose.awaitServer { ApiClient.getObject("/users/6").getInt("followers") == 1 }
        tap("关注") // their following list
        compose.awaitText("捉虫小队长")
        compose.awaitText("阿澜")
        back() // the profile loads again: followed, 1 follower
        count("粉丝", 1)
        tap("已关注")
        compose.awaitServer { ApiClient.getObject("/users/6").getInt("followers") == 0 }
    }

    @Test
    fun followingOneselfShowsTheServersRefusalAndGoesBack() {
        openSearch("阿澜")
        tap("刚入坑 Compose 的安卓开发者")
        compose.awaitText("@demo")
        count("粉丝", 3)
        tap("+ 关注")
        compose.awaitText("不能关注自己")
        count("粉丝", 3)
        await(hasText("+ 关注"))
        assertEquals(3, get("/users/1").getInt("followers"))
    }

    @Test
    fun followListsShowTheirUsersAndOpenOne() {
        tap("我的")
        tap("关注")
        compose.awaitText("Kotlin布道师")
        assertTrue(compose.onAllNodesWithText("像素画师").fetchSemanticsNodes().isEmpty())
        back()
        tap("粉丝")
        tap("像素画师")
        compose.awaitText("@pixel")
    }
}
