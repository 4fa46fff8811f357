package com.ralriren.app.ui.navigation

/**
 * 手写导航的 destination 定义。
 *
 *  - [Home] / [Topics] / [Profile] 是顶层 tab 页。
 *  - 其余页面由 [AppNavState.navigate] push 到栈上。
 */
sealed interface Screen {
    /** 顶层 tab 页。 */
    data object Home : Screen
    /**
     * Topics and Profile are tab pages like Home. AppNavState.isTopLevel and selectTab check these
     * three types by name, so a new tab must be added to both checks, or selectTab silently
     * ignores it.
     */
    data object Topics : Screen
    data object Profile : Screen

    /** 帖子详情。 */
    data class PostDetail(val postId: Int) : Screen
    /** 搜索页，[query] 为预填查询词。 */
    data class Search(val query: String) : Screen
    /** 用户主页。[name] 为用户名，[userId] 默认 0。 */
    data class UserProfile(val name: String, val userId: Int = 0) : Screen

    /** 写帖。[editPostId] = 编辑的帖子 id，0 = 新建。 */
    data class CreatePost(val editPostId: Int = 0) : Screen
    /** 登录页，[reason] 可为空。 */
    data class Login(val reason: String? = null) : Screen
    /** 协议详情，[type] 为协议类型。 */
    data class Agreement(val type: String) : Screen
    /** 编辑资料。 */
    data object EditProfile : Screen
    /** 设置。 */
    data object Settings : Screen
    /** 通知中心。 */
    data object Notifications : Screen
    /** 收藏列表。 */
    data object Favorites : Screen
    /** 徽章墙，[userId] 默认 0。 */
    data class Badges(val userId: Int = 0) : Screen
    /** 任务。 */
    data object Tasks : Screen
    /** 关注/粉丝列表（userId、type、title）。 */
    data class FollowList(val userId: Int, val type: String, val title: String) : Screen
    /** 某个标签下的帖子。 */
    data class TagPosts(val name: String) : Screen
}
