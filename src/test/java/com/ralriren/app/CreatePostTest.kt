/*
 * Tests the post editor while logged in as the demo account: publishing with board, tag, image and
 * poll, the checks that refuse a post, draft restore and clearing, and editing an existing post.
 * Fields are found by their hint or current text, and the tag field by its Done IME action. Server
 * reads through `ApiClient` confirm what was stored. The post total is used to show that refused
 * posts and edits create nothing new.
 */
package com.ralriren.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.input.ImeAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import java.io.File
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Publishing a post (and what it refuses), its draft, and editing one's own post. */
@RunWith(AndroidJUnit4::class)
class CreatePostTest {
    private val app = appRules(loginAs = "demo")

    @get:Rule
    val rules = app.chain

    private val compose get() = app.compose

    /**
     * `hasText` matches a field's placeholder or its current content, so the edit test can find
     * the title field by the title it already holds.
     */
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasText(hint))
    /**
     * The tag input is the only field with a Done IME action, which is how it is told apart from
     * the others.
     */
    private val tagField get() = compose.onNode(hasImeAction(ImeAction.Done))

    private fun openCreate() {
        compose.awaitText(FIRST_TITLE)
        compose.onNodeWithContentDescription("发布").performClick()
        compose.awaitText("发帖")
    }

    /**
     * The text is replaced rather than appended, so each call adds exactly the given tag.
     */
    private fun addTag(tag: String) {
        tagField.performTextReplacement(tag)
        compose.onNodeWithText("添加").performClick()
    }

    /**
     * The server's post total; it stays 26 when a publish is refused or a post is edited.
     */
    private fun total() = runBlocking { ApiClient.getObject("/posts").getInt("total") }

    @Test
    fun publishPostWithBoardTagImageAndPollOpensIt() {
        openCreate()
        field("标题（选填）").performTextInput("图片加载库选哪个")
        field("说说你的想法…").performTextInput("大家项目里用什么？")
        field("附上链接（选填）").performTextInput("https://coil-kt.github.io")
        compose.awaitText("Android 开发").performClick()
        addTag("图片")
        // the picker (GetContent) answers with a small PNG
        val png = File(compose.activity.cacheDir, "pick.png")
        // The file goes in the activity's cache directory so the picker result can point at it
        // with a file `Uri`.
        png.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg=="))
        compose.onNodeWithContentDescription("添加图片").performScrollTo().performClick()
        // Robolectric records the picker launch, and `receiveResult` answers it as if the user had
        // chosen the file.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        // The remove-image button appears once the picked image is attached.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("移除图片").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("添加投票").performScrollTo().performClick()
        field("选项 1").performTextInput("Coil")
        field("选项 2").performTextInput("Glide")
        compose.onNodeWithText("发布").performClick()

        compose.awaitText("帖子详情")
        compose.awaitText("#图片")
        // The new post is expected as id 27, the next id after the 26 existing posts.
        val p = runBlocking { ApiClient.getObject("/posts/27") }
        assertEquals("图片加载库选哪个", p.getString("title"))
        assertEquals("Android 开发", p.getString("topic"))
        assertEquals("https://coil-kt.github.io", p.getString("link"))
        assertEquals("Glide", p.getJSONObject("poll").getJSONArray("options").getJSONObject(1).getString("text"))
        val url = p.getJSONArray("images").getString(0)
        // The image must have been uploaded, so its URL points at the server's files path.
        assertTrue(url.startsWith(app.server.server.baseUrl + "/files/"))
        URL(url).readBytes().let { assertTrue(it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte()) } // compressed to JPEG
        compose.onNodeWithText("图片加载库选哪个").assertExists()
    }

    @Test
    fun publishRefusesEmptyPostBlankOrSixthTagPollOfOneAndShowsServerError() {
        openCreate()
        compose.onNodeWithText("发布").performClick()
        compose.awaitText("说点什么再发吧")
        // A tag of only spaces submitted through the IME is ignored, so the counter stays at 0/5.
        tagField.performTextInput("   ")
        tagField.performImeAction()
        compose.onNodeWithText("0/5").assertExists()
        (1..6).forEach { addTag("t$it") }
        compose.awaitText("最多 5 个话题")
        compose.onNodeWithText("5/5").assertExists()
        compose.onNodeWithText("添加投票").performScrollTo().performClick()
        // A poll with one filled option is refused before publishing, even with a body present.
        field("选项 1").performTextInput("只有一个")
        field("说说你的想法…").performTextInput("正文")
        compose.onNodeWithText("发布").performClick()
        compose.awaitText("投票至少要有 2 个选项")
        compose.onNodeWithText("添加投票").performScrollTo().performClick()
        // 101 characters is one over the title limit named in the expected message.
        field("标题（选填）").performTextInput("长".repeat(101))
        compose.onNodeWithText("发布").performClick()
        compose.awaitText("标题不能超过 100 个字")
        // None of the refused attempts reached the server, so the total is unchanged.
        assertEquals(26, total())
    }

    @Test
    fun newPostDraftIsRestoredAndCanBeCleared() {
        openCreate()
        field("标题（选填）").performTextInput("草稿标题")
        field("说说你的想法…").performTextInput("草稿正文")
        addTag("草稿")
        // Leaving with back keeps the unsent title, body and tag as a draft, which the next open
        // restores.
        compose.onNodeWithContentDescription("返回").performClick()
        openCreate()
        compose.awaitText("草稿标题")
        compose.onNodeWithText("草稿正文").assertExists()
        compose.onNodeWithText("#草稿").assertExists()
        // Clearing the draft empties the form, which shows the title hint again.
        compose.onNodeWithText("清空草稿").performScrollTo().performClick()
        compose.awaitText("标题（选填）")
        compose.onNodeWithContentDescription("返回").performClick()
        openCreate()
        field("说说你的想法…").assertExists()
        // After a clear, reopening shows an empty form with no draft text and no tags.
        assertTrue(compose.onAllNodesWithText("草稿标题").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("0/5").assertExists()
    }

    @Test
    fun editOwnPostChangesItInPlace() {
        compose.openPost(20, "第一次用 Compose 写列表，求指点")
        // The test waits for the edit action to exist before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("编辑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("编辑").performClick()
        compose.awaitText("编辑帖子")
        compose.awaitText("#新人")
        // The title field is found by its current text and replaced with the new title.
        field("第一次用 Compose 写列表，求指点").performTextReplacement("列表卡顿已解决")
        // The body is prefilled from the post and is left unchanged.
        field("写了一个简单的待办列表，滑动有点卡，大家帮忙看看哪里写得不对。").assertExists()
        compose.onNodeWithText("保存").performClick()
        compose.awaitText("帖子详情")
        compose.awaitText("列表卡顿已解决")
        compose.awaitText("已编辑")
        val p = runBlocking { ApiClient.getObject("/posts/20") }
        assertTrue(p.getBoolean("edited") && p.getString("title") == "列表卡顿已解决")
        // Saving an edit updates post 20 in place rather than adding a post, so the total stays
        // 26.
        assertEquals(26, total())
    }
}
