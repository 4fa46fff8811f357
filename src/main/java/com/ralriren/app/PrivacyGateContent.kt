/*
 * Hosts the whole app on one AppNavState stack: nav.current picks the destination to compose,
 * top-level tab pages are wrapped in LiquidGlassHost with the glass tab bar, and every other page
 * fills the window. Login is drawn as an overlay, not a replacement. While Screen.Login is on top,
 * the page that opened it (loginUnder) stays composed underneath with its semantics cleared, and
 * the login page sits in a full-size box that swallows taps. onRequireLogin parks an action in
 * afterLogin, and LoginScreen's success callback pops the login page and then runs that action.
 * The unread badge is refetched whenever the login state flips.
 */
package com.ralriren.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.api.PostStore
import com.ralriren.app.ui.api.parseNotification
import com.ralriren.app.ui.auth.LoginScreen
import com.ralriren.app.ui.components.AuroraBackground
import com.ralriren.app.ui.glass.LiquidGlassHost
import com.ralriren.app.ui.glass.LiquidGlassNavBar
import com.ralriren.app.ui.glass.NavTab
import com.ralriren.app.ui.growth.BadgesScreen
import com.ralriren.app.ui.growth.FavoritesScreen
import com.ralriren.app.ui.growth.TasksScreen
import com.ralriren.app.ui.home.HomeScreen
import com.ralriren.app.ui.legal.AgreementScreen
import com.ralriren.app.ui.navigation.AppNavState
import com.ralriren.app.ui.navigation.Screen
import com.ralriren.app.ui.notify.NotificationsScreen
import com.ralriren.app.ui.post.CreatePostScreen
import com.ralriren.app.ui.post.PostDetailScreen
import com.ralriren.app.ui.profile.EditProfileScreen
import com.ralriren.app.ui.profile.ProfileScreen
import com.ralriren.app.ui.search.SearchScreen
import com.ralriren.app.ui.settings.SettingsScreen
import com.ralriren.app.ui.tag.TagPostsScreen
import com.ralriren.app.ui.theme.ThemeMode
import com.ralriren.app.ui.topics.TopicsScreen
import com.ralriren.app.ui.user.FollowListScreen
import com.ralriren.app.ui.user.UserProfileScreen

/**
 * 应用根：一份导航栈；顶层 tab 页放在玻璃底栏之下，其余页面整页显示。
 * 需要登录的操作经 onRequireLogin 进入登录页，登录成功后接着执行。
 */
@Composable
fun PrivacyGateContent(
    activity: ComponentActivity,
    session: AppSession,
    themeMode: ThemeMode,
    onSetThemeMode: (ThemeMode) -> Unit,
) {
    // Remembered across recompositions, so the back stack lives as long as this composition. Every
    // navigation lambda below captures this one instance.
    val nav = remember { AppNavState() }
    // 登录后要接着做的事；直接打开登录页时为空
    var afterLogin by remember { mutableStateOf<(() -> Unit)?>(null) }
    // 打开登录页的那一页：登录页盖在它上面，它保持组合，登录后接着做的事仍能用它的协程作用域
    var loginUnder by remember { mutableStateOf<Screen>(Screen.Home) }
    // Records whether loginUnder was a tab page. While login is on top, this decides whether the
    // covered page keeps the glass tab bar, because nav.isTopLevel() then describes the login
    // page.
    var loginUnderTopLevel by remember { mutableStateOf(true) }
    // The current page must be recorded before navigating, because after nav.navigate, nav.current
    // is the login screen itself. The reason becomes the login page's subtitle; null opens login
    // without one.
    val openLogin: (String?) -> Unit = { reason ->
        loginUnder = nav.current
        loginUnderTopLevel = nav.isTopLevel()
        nav.navigate(Screen.Login(reason))
    }
    // Badge number handed to HomeScreen. The effect below sets it, and the notifications page
    // zeroes it.
    var unreadCount by remember { mutableIntStateOf(0) }

    // 栈里还有页面就出栈，已在根上则离开应用
    BackHandler { if (!nav.back()) activity.finish() }

    // Runs the action at once when logged in. Otherwise it stores the action in afterLogin and
    // opens login with the reason, so the action runs only after a successful login. Example:
    // tapping create-post while logged out opens login with 发帖需要先登录, and on success CreatePost is
    // pushed.
    val onRequireLogin: (String, () -> Unit) -> Unit = { reason, action ->
        if (session.isLoggedIn) action() else {
            afterLogin = action
            openLogin(reason)
        }
    }
    // Ignores nav.back()'s result, so unlike the system back handler it never finishes the
    // activity.
    val back: () -> Unit = { nav.back() }
    val openPost: (Int) -> Unit = { nav.navigate(Screen.PostDetail(it)) }
    val openUser: (String, Int) -> Unit = { name, id -> nav.navigate(Screen.UserProfile(name, id)) }

    // 未读数：登录状态变化时数一次通知列表里的未读项
    LaunchedEffect(session.isLoggedIn) {
        // When logged out the count is 0 and no request is made. Any failure inside runCatching,
        // whether network, ApiException or parsing, also leaves 0, and a missing list array counts
        // as no items. Example: three entries with one read give 2.
        unreadCount = if (!session.isLoggedIn) 0 else runCatching {
            val list = ApiClient.getObject("/notifications").optJSONArray("list")
            (0 until (list?.length() ?: 0)).count { !parseNotification(list!!.getJSONObject(it)).read }
        }.getOrDefault(0)
    }

    // Maps each Screen value to its page. key(screen) gives each distinct screen value its own
    // composition group, so switching to a different value of the same type drops the old page's
    // remembered state instead of reusing it.
    val destination: @Composable (Screen) -> Unit = { screen ->
        key(screen) {
            when (screen) {
                // Home's create-post and notifications entries are gated behind login; the
                // deferred action is just the nav push.
                Screen.Home -> HomeScreen(
                    onPostClick = openPost,
                    onUserClick = openUser,
                    onCreatePost = { onRequireLogin("发帖需要先登录") { nav.navigate(Screen.CreatePost()) } },
                    onOpenNotifications = { onRequireLogin("查看消息需要先登录") { nav.navigate(Screen.Notifications) } },
                    onSearch = { nav.navigate(Screen.Search(it)) },
                    onRequireLogin = onRequireLogin,
                    unreadCount = unreadCount,
                )
                // Topics gets only the login gate; it opens no other pages from here.
                Screen.Topics -> TopicsScreen(onRequireLogin = onRequireLogin)
                // Opening login from the profile page first clears afterLogin, so nothing left
                // pending from an earlier attempt runs after this login.
                Screen.Profile -> ProfileScreen(
                    session = session,
                    onLogin = { afterLogin = null; openLogin(null) },
                    onEditProfile = { nav.navigate(Screen.EditProfile) },
                    onSettings = { nav.navigate(Screen.Settings) },
                    onFavorites = { nav.navigate(Screen.Favorites) },
                    onTasks = { nav.navigate(Screen.Tasks) },
                    onBadges = { nav.navigate(Screen.Badges()) },
                    onNotifications = { nav.navigate(Screen.Notifications) },
                    onFollowList = { id, type, title -> nav.navigate(Screen.FollowList(id, type, title)) },
                )
                is Screen.PostDetail -> PostDetailScreen(
                    postId = screen.postId,
                    session = session,
                    onBack = back,
                    onUserClick = openUser,
                    onTagClick = { nav.navigate(Screen.TagPosts(it)) },
                    onEdit = { nav.navigate(Screen.CreatePost(it)) },
                    onRequireLogin = onRequireLogin,
                )
                is Screen.Search -> SearchScreen(screen.query, session, back, openPost, openUser, onRequireLogin)
                is Screen.UserProfile -> UserProfileScreen(
                    name = screen.name,
                    userId = screen.userId,
                    onBack = back,
                    onPostClick = openPost,
                    onRequireLogin = onRequireLogin,
                    onOpenFollowList = { type, title -> nav.navigate(Screen.FollowList(screen.userId, type, title)) },
                )
                is Screen.CreatePost -> CreatePostScreen(
                    editPostId = screen.editPostId,
                    onBack = back,
                    // 新帖发布后换成它的详情页；编辑完回到原来的详情页
                    onPublished = { if (screen.editPostId != 0) nav.back() else nav.replaceTop(Screen.PostDetail(it)) },
                )
                is Screen.Login -> LoginScreen(
                    session = session,
                    onBack = { afterLogin = null; nav.back() },
                    onSuccess = {
                        nav.back()
                        afterLogin?.invoke()
                        afterLogin = null
                    },
                    subtitle = screen.reason,
                )
                is Screen.Agreement -> AgreementScreen(screen.type, back)
                // Saving and going back both just pop the page.
                Screen.EditProfile -> EditProfileScreen(session, onBack = back, onSave = back)
                // Logout clears the session and the shared PostStore before popping Settings off
                // the stack.
                Screen.Settings -> SettingsScreen(
                    onBack = back,
                    themeMode = themeMode,
                    onSetThemeMode = onSetThemeMode,
                    onLogout = {
                        session.clear()
                        PostStore.clear()
                        nav.back()
                    },
                    onOpenAgreement = { nav.navigate(Screen.Agreement(it)) },
                )
                // onAllRead zeroes the badge locally and does not refetch the count.
                Screen.Notifications -> NotificationsScreen(back, openPost, openUser, onAllRead = { unreadCount = 0 })
                Screen.Favorites -> FavoritesScreen(back, openPost, openUser, onRequireLogin)
                is Screen.Badges -> BadgesScreen(screen.userId, back)
                Screen.Tasks -> TasksScreen(back)
                is Screen.FollowList -> FollowListScreen(screen.userId, screen.type, screen.title, back, openUser)
                is Screen.TagPosts -> TagPostsScreen(screen.name, back, openPost, openUser, onRequireLogin)
            }
        }
    }

    // While login is on top, the base layer keeps composing the covered page from loginUnder, and
    // the login page itself is composed separately in the overlay below.
    val current = nav.current
    val screen = if (current is Screen.Login) loginUnder else current
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        // 被登录页盖住时，下面这页不出现在语义树里
        Box(if (current is Screen.Login) Modifier.clearAndSetSemantics { } else Modifier) {
            // During login, the flag saved in openLogin is used instead of nav.isTopLevel(), so
            // the covered page keeps the same frame, with or without the tab bar, that it had
            // before login opened.
            if (if (current is Screen.Login) loginUnderTopLevel else nav.isTopLevel()) {
                // Any screen other than Topics or Profile highlights the Home tab.
                val tab = when (screen) {
                    Screen.Topics -> NavTab.Topics
                    Screen.Profile -> NavTab.Profile
                    else -> NavTab.Home
                }
                // Tab taps go through nav.selectTab rather than navigate; how the stack is
                // rearranged is left to AppNavState.
                val select: (NavTab) -> Unit = {
                    nav.selectTab(
                        when (it) {
                            NavTab.Home -> Screen.Home
                            NavTab.Topics -> Screen.Topics
                            NavTab.Profile -> Screen.Profile
                        }
                    )
                }
                // The glass bar receives the highlighted tab, the select callback and the host's
                // parameter; the page is the host's content.
                LiquidGlassHost(glass = { LiquidGlassNavBar(tab, select, it) }) { destination(screen) }
            } else {
                destination(screen)
            }
        }
        // The overlay's clickable has no indication and an empty handler, so taps on empty parts
        // of the login page are consumed and never reach the covered page. Its own
        // AuroraBackground hides that page visually.
        if (current is Screen.Login) {
            Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, indication = null) { }) {
                AuroraBackground()
                destination(current)
            }
        }
    }
}
