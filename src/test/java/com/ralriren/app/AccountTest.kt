/*
 * Drives the app from a guest start through account flows, acting on the screen and then checking
 * the server or stored preferences. The tests cover login-form validation in order, the server's
 * wrong-password message, and a token saved under "session"/"token". They also cover registration
 * that lands on the new account's profile card, and a guest like that prompts login and then
 * completes on the server.
 */
package com.ralriren.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralriren.app.ui.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Log in, register, and the login gate, starting as a guest. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    private val app = appRules()

    @get:Rule
    val rules = app.chain

    private val compose get() = app.compose

    /**
     * Text-input nodes are picked by their order in the tree: 0 is the account, 1 the password,
     * and 2 the nickname on the register form.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    private fun openLoginFromProfile() {
        compose.tab("我的").performClick()
        // The guest card's login line is the way into the login page, and the page title confirms
        // it opened.
        compose.awaitText("登录 / 注册，参与社区互动").performClick()
        compose.awaitText("登录听澜里")
    }

    @Test
    fun loginRefusesBlankFieldsShowsTheServersErrorThenLogsIn() {
        openLoginFromProfile()
        // With both fields blank, the account is checked first and only its message is shown.
        compose.onNodeWithText("登 录").performClick()
        compose.awaitText("请输入账号")
        field(0).performTextInput("demo")
        compose.onNodeWithText("登 录").performClick()
        compose.awaitText("请输入密码")
        field(1).performTextInput("wrong1")
        compose.onNodeWithText("登 录").performClick()
        compose.awaitText("用户名或密码错误")
        // `performTextInput` appends, so the wrong password is cleared before the right one is
        // typed.
        field(1).performTextClearance()
        field(1).performTextInput("demo123")
        compose.onNodeWithText("登 录").performClick()
        compose.awaitText("阿澜") // the Profile tab's card, the Login page closed
        // A successful login must persist its token in the "session" preferences under "token".
        assertNotNull(compose.activity.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", null))
    }

    @Test
    fun registerCreatesTheAccountAndLogsIn() {
        openLoginFromProfile()
        compose.onNodeWithText("去注册").performClick()
        compose.awaitText("注册新账号")
        field(0).performTextInput("newbie")
        field(1).performTextInput("secret1")
        compose.onNodeWithText("注 册").performClick()
        compose.awaitText("请输入昵称")
        field(2).performTextInput("小澜")
        compose.onNodeWithText("注 册").performClick()
        compose.awaitText("@newbie") // the Profile card of the new account
        // The check goes through the same `ApiClient` the app used, so `/me` is asked as the
        // account just registered.
        assertEquals("newbie", runBlocking { ApiClient.getObject("/me") }.getString("username"))
    }

    @Test
    fun likeAsGuestAsksForLoginThenLikes() {
        compose.awaitText(NEWEST)
        // The like count is read from the server first so both the button text and the later check
        // can use `before + 1`.
        val before = runBlocking { ApiClient.getObject("/posts/26").getInt("likes") }
        compose.likeButton(NEWEST, before).performClick()
        // The login prompt opens in place of the like, and its fields are again 0 and 1.
        compose.awaitText("点赞需要先登录")
        field(0).performTextInput("demo")
        field(1).performTextInput("demo123")
        compose.onNodeWithText("登 录").performClick()
        // The test polls until the server reports the post as liked and the count has risen by
        // exactly one.
        compose.awaitServer { ApiClient.getObject("/posts/26").let { it.getBoolean("liked") && it.getInt("likes") == before + 1 } }
        compose.likeButton(NEWEST, before + 1).assertExists()
    }
}
