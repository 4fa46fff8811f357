/*
 * Holds fixed, in-memory sample content for the UI in one singleton: a guest current user, six
 * posts, a user map keyed by display name, eight topics, three banners and six comments. Nothing
 * here is loaded or changed at runtime; each value is built once, when SampleData is first
 * accessed. Posts link to users only by matching a post's author string against the keys of users.
 * All six post authors have an entry there, but comment authors such as Kotlin 信徒 do not, so
 * looking one of them up returns null from the map.
 */
package com.ralriren.app.ui.components

import androidx.compose.ui.graphics.Color
import com.ralriren.app.R

/**
 * 界面使用的静态示例数据。
 */
object SampleData {

    /**
     * Used when there is no real account. Its counts are the string "0", not numbers, like the
     * preformatted "6.4k" values in users. The unnamed arguments fill User's parameters by
     * position. Kotlin accepts them after named ones only because each named argument here sits in
     * its own position.
     */
    val currentUser = User(
        name = "游客",
        handle = "@guest",
        bio = "这个家伙很懒，啥也没留下",
        following = "0",
        followers = "0",
        likes = "0",
        verified = false,
        0,
        "00000001",
        "未知",
        level = 0,
        0,
        ""
    )

    /**
     * Ordered newest first: fullTime falls from 23:39:28 to 18:12:09 on the same day. Each
     * relative time string is fixed text, not derived from fullTime, so if you edit one, change
     * the other to match. Ids run from 1 to 6 with no gaps. Optional fields differ between posts:
     * 2, 4 and 6 have no title, and 3, 5 and 6 have no images. Only post 1 has six images and a
     * source, and only post 2 sets certified. The counters are raw Ints, unlike the display
     * strings on User.
     */
    val posts = listOf(
        Post(
            id = 1,
            author = "阿澜",
            time = "18 分钟前",
            fullTime = "2026-10-25 23:39:28",
            title = "多合一开发工具盒，编译、抓包、录屏一次搞定",
            content = "把自己这两年攒的几个小工具合到了一起：构建计时、抓包、录屏、崩溃归集。" +
                "都是本地跑的，不上传任何数据。有需要的自取，用出问题直接在这条下面说。",
            images = listOf(
                R.drawable.shot_editor, R.drawable.shot_terminal,
                R.drawable.shot_chart, R.drawable.shot_ui,
                R.drawable.shot_tree, R.drawable.shot_crash
            ),
            source = "share.example/toolbox",
            hot = 6,
            likes = 486,
            replies = 132,
            views = 74,
            shares = 12480
        ),
        Post(
            id = 2,
            author = "卡顿猎人",
            time = "35 分钟前",
            fullTime = "2026-10-25 23:22:40",
            content = "列表滑动掉帧的三种常见死法：1. 每帧新建 Lambda 2. 图片解码放主线程 3. 嵌套滚动" +
                "没处理好。今天又抓到一个典型案例，整理完发出来。",
            images = listOf(R.drawable.feed_editor),
            hot = 4,
            likes = 356,
            replies = 88,
            views = 41,
            shares = 2890,
            certified = true
        ),
        Post(
            id = 3,
            author = "Kotlin 爱好者",
            time = "1 小时前",
            fullTime = "2026-10-25 22:41:05",
            title = "data class + copy 是真香",
            content = "改一个字段不用重写整个对象。配合 immutable UI state，Compose 重组直接少一半。",
            hot = 2,
            likes = 92,
            replies = 23,
            views = 5,
            shares = 670
        ),
        Post(
            id = 4,
            author = "夜间调试员",
            time = "2 小时前",
            fullTime = "2026-10-25 21:58:12",
            content = "凌晨两点编译通过的感觉谁懂。吐槽一句：AGP 每次升级都要重学一遍 DSL，" +
                "从 groovy 到 kts 到 version catalog，折腾三年了。",
            images = listOf(R.drawable.feed_terminal),
            hot = 7,
            likes = 214,
            replies = 57,
            views = 19,
            shares = 1560
        ),
        Post(
            id = 5,
            author = "Material 信徒",
            time = "3 小时前",
            fullTime = "2026-10-25 20:33:47",
            title = "动态取色救了我的设计灾难",
            content = "壁纸一换整个 App 跟着变，用户还以为我请了设计师。",
            hot = 3,
            likes = 76,
            replies = 12,
            views = 3,
            shares = 540
        ),
        Post(
            id = 6,
            author = "包体积警察",
            time = "5 小时前",
            fullTime = "2026-10-25 18:12:09",
            content = "icons-extended 一个库 30MB，劝你善良。核心集 + 几个自绘 vector 完全够用，这一刀砍下去 APK 直接瘦两成。",
            hot = 5,
            likes = 445,
            replies = 102,
            views = 66,
            shares = 4210
        )
    )

    /** 按用户名索引，供个人详情页取资料。 */
    val users: Map<String, User> = mapOf(
        "阿澜" to User(
            name = "阿澜",
            handle = "@alan_tools",
            bio = "写点自己用的小工具，顺手开源",
            following = "168",
            followers = "6.4k",
            likes = "2.1w",
            verified = true,
            38,
            level = 6
        ),
        "compose 老王" to User(
            name = "compose 老王",
            handle = "@compose_laowang",
            bio = "专注 Compose 三年，写过几个开源组件库",
            following = "342",
            followers = "3.2k",
            likes = "9.8k",
            verified = true,
            56,
            level = 7
        ),
        "卡顿猎人" to User(
            name = "卡顿猎人",
            handle = "@jank_hunter",
            bio = "专治各种列表掉帧与卡顿",
            following = "128",
            followers = "1.1k",
            likes = "5.6k",
            verified = false,
            34
        ),
        "Kotlin 爱好者" to User(
            name = "Kotlin 爱好者",
            handle = "@kotlin_fan",
            bio = "data class 教徒，immutable 倡导者",
            following = "210",
            followers = "890",
            likes = "3.4k",
            verified = false,
            21
        ),
        "夜间调试员" to User(
            name = "夜间调试员",
            handle = "@night_debugger",
            bio = "凌晨的程序更加诚实",
            following = "77",
            followers = "2.0k",
            likes = "7.7k",
            verified = true,
            41
        ),
        "Material 信徒" to User(
            name = "Material 信徒",
            handle = "@material_believer",
            bio = "Dynamic Color 真香警告",
            following = "156",
            followers = "1.5k",
            likes = "6.2k",
            verified = false,
            28
        ),
        "包体积警察" to User(
            name = "包体积警察",
            handle = "@size_police",
            bio = "icons-extended 退退退",
            following = "64",
            followers = "760",
            likes = "4.1k",
            verified = false,
            17
        )
    )

    /**
     * Group labels repeat, and entries with the same group sit next to each other: 开发 three times,
     * 排查 twice, 设计与合规 twice and 生活 once. Any grouping that relies on list order rather than
     * sorting therefore gets one run per group. Inserting a topic out of place would split its
     * group. The post and member counts are preformatted strings.
     */
    val topics = listOf(
        TopicSection(AppIcons.Topic.android, "Android 开发", "开发", "系统版本适配、权限、后台限制", "12.8k 帖子", "5.6w 成员"),
        TopicSection(AppIcons.Topic.compose, "Compose", "开发", "状态、副作用、重组优化", "8.2k 帖子", "3.1w 成员"),
        TopicSection(AppIcons.Topic.build, "Gradle 构建", "开发", "插件、变体、构建提速", "3.4k 帖子", "1.2w 成员"),
        TopicSection(AppIcons.Topic.bug, "疑难杂症", "排查", "崩溃、ANR、内存泄漏", "9.7k 帖子", "4.4w 成员"),
        TopicSection(AppIcons.Topic.flash, "性能优化", "排查", "帧率、启动、包体积", "5.5k 帖子", "2.2w 成员"),
        TopicSection(AppIcons.Topic.palette, "UI/UX", "设计与合规", "版式、动效、设计系统", "6.1k 帖子", "2.8w 成员"),
        TopicSection(AppIcons.Topic.shield, "上架与合规", "设计与合规", "商店审核、隐私政策、签名", "2.3k 帖子", "9.8k 成员"),
        TopicSection(AppIcons.Topic.coffee, "职场茶水间", "生活", "摸鱼、吐槽、招人", "4.0k 帖子", "1.9w 成员")
    )

    /**
     * Each banner has a two-stop color list written as 0xAARRGGBB Compose colors. All of them have
     * alpha FF, so every stop is fully opaque.
     */
    val banners = listOf(
        Banner("Compose 液态玻璃挑战赛", "晒出你的玻璃导航，最佳作品上官方精选", listOf(Color(0xFF3B6FFF), Color(0xFF1FD0E8))),
        Banner("包体积健身月", "干掉一个冗余依赖，APK 瘦一成", listOf(Color(0xFF37E0B0), Color(0xFF3B6FFF))),
        Banner("深夜调试者联盟", "凌晨两点编译通过的都来报个到", listOf(Color(0xFF2DAEFF), Color(0xFF37E0B0)))
    )

    /**
     * The first five arguments are positional. Only comment 3 fills the sixth slot, with 性能优化师,
     * who is the author of comment 2, whose question comment 3 answers. That makes it the only
     * entry that points at another comment's author. The other comments skip that slot by naming
     * replies.
     */
    val comments = listOf(
        Comment(1, "Kotlin 信徒", "已下载，抓包那个模块正好要用，谢了", "10 分钟前", 3, replies = 42),
        Comment(2, "性能优化师", "录屏能选码率吗？默认有点糊", "22 分钟前", 5, replies = 18),
        Comment(3, "阿澜", "可以，设置里往下翻有码率和帧率两档", "20 分钟前", 6, "性能优化师", 9),
        Comment(4, "Android 萌新", "膜拜大佬，学到了", "30 分钟前", 1, replies = 3),
        Comment(5, "夜间调试员", "崩溃归集能接自己服务器吗", "1 小时前", 7, replies = 7),
        Comment(6, "包体积警察", "顺手把 icons-extended 干掉，APK 直接瘦两成", "2 小时前", 5, replies = 4)
    )
}
