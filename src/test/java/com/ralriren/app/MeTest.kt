/*
 * Runs Robolectric UI tests for the pages behind the Profile tab and checks the results against
 * the stub server through ApiClient and get. MeTest extends PagesTestBase with the demo login, and
 * open taps the Profile tab and then one entry. The edit-profile test answers the avatar picker's
 * request through Robolectric's activity shadow. The late-answer favorites test routes ApiClient
 * through a local proxy that delays one path. MeGuestTest starts without a session, logs in
 * through the guest card, and then sees a follower change made as another user.
 */
package com.ralriren.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Logged in as demo: the pages behind the Profile tab. */
@RunWith(AndroidJUnit4::class)
class MeTest : PagesTestBase("demo") {

    /**
     * Every MeTest test goes through this. The badges test calls get first so it knows the
     * expected counts.
     */
    private fun open(entry: String) {
        tap("我的")
        tap(entry)
    }

    @Test
    fun editProfileSavesNicknameBioGenderAndAvatarToServerAndSession() {
        open("编辑资料")
        compose.awaitText("保存资料")
        // Fields are taken by tree order: index 0 is the nickname, 1 the bio, as the final check
        // on /me confirms.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("澜澜")
        fields[1].performTextReplacement("换了新简介")
        tap("女")
        compose.onNodeWithContentDescription("更换头像").performClick()
        // The avatar button starts an activity for result; Robolectric's shadow records that
        // request instead of launching a picker.
        val shadow = shadowOf(compose.activity)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Writes the small PNG to the cache dir so the result can carry a file Uri.
        val png = File(compose.activity.cacheDir, "a.png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        // Delivers RESULT_OK with the file's Uri as the picker's answer, which leads to the upload
        // awaited below.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The stored avatar's address under the stub server's base URL; the same string must end
        // up in the profile's avatar field.
        val url = "${app.server.server.baseUrl}/files/1-avatar.jpg"
        // Polls until the file is served with status 200. The request runs on Dispatchers.IO
        // because HttpURLConnection blocks.
        compose.awaitServer { withContext(Dispatchers.IO) { (URL(url).openConnection() as HttpURLConnection).responseCode == 200 } }
        // Saving only after the upload indicator is gone means the save carries the uploaded
        // address.
        gone("上传中")
        tap("保存资料")
        compose.awaitText("换了新简介") // back on the Profile tab, from the session
        compose.awaitText("澜澜")
        val me = get("/me")
        // Compares all four fields as one list, so a failure shows every value at once.
        assertEquals(listOf("澜澜", "换了新简介", "女", url), listOf("nickname", "bio", "gender", "avatar").map(me::getString))
    }

    @Test
    fun editProfileRefusesABlankNicknameAndShowsTheServersMessage() {
        open("编辑资料")
        compose.awaitText("保存资料")
        val nickname = compose.onAllNodes(hasSetTextAction())[0]
        // A nickname of only spaces must be refused, as must the 21-character one below, one over
        // the limit of 20 that the message names.
        nickname.performTextReplacement("  ")
        tap("保存资料")
        compose.awaitText("昵称不能为空")
        nickname.performTextReplacement("一二三四五六七八九十一二三四五六七八九十一")
        tap("保存资料")
        compose.awaitText("昵称不能超过 20 个字")
        // Neither attempt was stored: the server still has demo's starting nickname.
        assertEquals("阿澜", get("/me").getString("nickname"))
    }

    @Test
    fun notificationsOpenTheUserOrThePostAndAreAllMarkedRead() {
        open("消息")
        compose.awaitText("关注了你")
        // Opening the message page must mark every notification read on the server, which is
        // checked before any entry is tapped.
        compose.awaitServer { ApiClient.getObject("/notifications").getInt("unread") == 0 }
        tap("关注了你") // the newest follow: 一杯美式
        compose.awaitText("@coffee")
        // Returns from the user page before the next entry is tapped.
        back()
        tap("赞了你") // the newest like: 像素画师 on post 20
        compose.awaitText("写了一个简单的待办列表，滑动有点卡，大家帮忙看看哪里写得不对。")
    }

    @Test
    fun favoritesFolderChipsFilterThePosts() {
        open("收藏")
        // Chip labels carry counts, e.g. 全部（3） for three favorites, and selecting one filters the
        // list.
        compose.awaitText("全部（3）")
        compose.awaitText("你们的项目用什么做状态管理？")
        tap("学习资料（2）")
        // gone waits until the post outside 学习资料 leaves the list.
        gone("你们的项目用什么做状态管理？")
        compose.awaitText("LazyColumn 性能调优清单")
        compose.awaitText("Compose 中 remember 与 rememberSaveable 的区别")
        tap("稍后阅读（0）")
        // An empty folder shows its empty text instead of rows.
        compose.awaitText("这个分组还没有收藏")
    }

    @Test
    fun favoritesLateAnswerOfAnEarlierChipDoesNotReplaceTheSelectedFolder() {
        open("收藏")
        compose.awaitText("你们的项目用什么做状态管理？")
        // From here the answer to "all favorites" comes 1.5 s late; a folder's answer comes at once.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached thread pool lets the delayed /favorites request and a folder request be
            // served at the same time instead of one after the other.
            executor = Executors.newCachedThreadPool()
            // Forwards every request to the stub server with the same path and Authorization
            // header, then copies back the status and body.
            createContext("/") { ex ->
                if (ex.requestURI.toString() == "/favorites") Thread.sleep(1500)
                val conn = URL(app.server.server.baseUrl + ex.requestURI).openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
                val body = conn.inputStream.use { it.readBytes() }
                // The body is read in full before headers are sent, so its exact length can be
                // given.
                ex.sendResponseHeaders(conn.responseCode, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // Points ApiClient at the proxy; its port was picked by the system because 0 was
        // requested.
        ApiClient.baseUrl = "http://127.0.0.1:${proxy.address.port}"
        try {
            // 全部 is tapped first so its slow answer arrives after the folder's quick one.
            tap("全部（3）")
            tap("学习资料（2）")
            compose.awaitText("LazyColumn 性能调优清单")
            // Sleeps past the 1.5 s delay so the late answer has arrived before the check.
            Thread.sleep(2500)
            compose.waitForIdle()
            // The post that is only in 全部 must stay hidden, i.e. the late answer did not replace
            // the selected folder's list.
            assertTrue(compose.onAllNodesWithText("你们的项目用什么做状态管理？").fetchSemanticsNodes().isEmpty())
        } finally {
            // stop(0) closes the proxy at once, even when the assertion failed.
            proxy.stop(0)
        }
    }

    @Test
    fun tasksShowLevelProgressAndAFinishedTaskIsClaimedOnce() {
        open("任务")
        // 70 of 100 in this level leaves 30 experience to Lv.3.
        compose.awaitText("本级 70/100，距 Lv.3 还差 30 经验")
        compose.awaitText("Lv.2")
        // Counts the claim buttons first, so the check below needs no fixed number.
        val claimable = compose.onAllNodesWithText("领取").fetchSemanticsNodes().size
        tap("领取") // the first: 每日签到, done by logging in
        compose.awaitText("领取成功：+5 经验 +2 金币")
        // The +5 experience moves progress from 70 to 75, leaving 25.
        compose.awaitText("本级 75/100，距 Lv.3 还差 25 经验")
        // Exactly one claim button disappears, so the claimed task cannot be claimed again.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("领取").fetchSemanticsNodes().size == claimable - 1 }
        val tasks = get("/tasks").getJSONArray("list")
        assertTrue(tasks.getJSONObject(0).getBoolean("claimed"))
        // Total experience on the server after the +5.
        assertEquals(125, get("/me").getInt("exp"))
    }

    @Test
    fun badgesWallShowsOwnedOfTotalFromTheServer() {
        // Read before opening so the expected text follows the server instead of fixed numbers.
        val badges = get("/badges")
        open("勋章")
        compose.awaitText("已获得 ${badges.getInt("owned")} / ${badges.getInt("total")}")
        compose.awaitText("初来乍到")
    }

    @Test
    fun settingsOpensThePrivacyPolicyAndTheTerms() {
        open("设置")
        tap("隐私政策")
        // Substring match, because the document's title is part of a longer text.
        compose.awaitText("听澜里隐私政策（V1.0）", substring = true)
        back()
        tap("用户协议")
        compose.awaitText("听澜里用户协议（V1.0）", substring = true)
    }

    /**
     * Private to MeTest; holds the Base64 image that the avatar test writes to a file.
     */
    private companion object {
        /** A 1x1 PNG. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}

/** The Profile tab from a guest: its card logs in, then shows the server's counts, refreshed on entry. */
@RunWith(AndroidJUnit4::class)
class MeGuestTest : PagesTestBase(null) {
    @Test
    fun guestCardLogsInAndTheCardShowsTheServersCountsRefreshedOnEntry() {
        tap("我的")
        // As a guest, the Profile card is the way into the login page.
        tap("登录 / 注册，参与社区互动")
        compose.awaitText("登录听澜里")
        val fields = compose.onAllNodes(hasSetTextAction())
        // Fields by order: 0 takes the user name, 1 the password.
        fields[0].performTextReplacement("demo")
        fields[1].performTextReplacement("demo123")
        tap("登 录")
        compose.awaitText("阿澜")
        // The follow and follower numbers are demo's starting values; likes received are read from
        // /me.
        count("关注", 1)
        count("粉丝", 3)
        count("获赞", get("/me").getInt("likes_received"))
        app.server.asUser("pixel") { ApiClient.postObject("/users/1/follow") } // pixel unfollows demo
        // Leaving and re-entering the Profile tab must refetch, so followers drop from 3 to 2.
        tap("首页")
        tap("我的")
        count("粉丝", 2)
    }
}
