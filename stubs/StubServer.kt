/*
 * StubServer: a small in-memory stand-in of the developer community's HTTP API server, for running
 * and testing the app here. It is NOT the real server and replaces it only on this machine.
 *
 * - State (users, topics, posts, polls, comments, likes, follows, favorites, notifications, tasks,
 *   badges, uploads) is seeded fresh at every start and lives in memory only; every answer is
 *   computed from that state and the request (see ../shared/api.md for paths and JSON shapes).
 * - Built on the JDK's com.sun.net.httpserver and org.json only. Listens on 127.0.0.1.
 * - Run alone: main class com.ralriren.stub.StubServerKt [port] (default 8080).
 *   Seeded login: demo / demo123.
 */
package com.ralriren.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Starts with [start]; each start gets a freshly seeded state. Port 0 picks a free port. */
class StubServer private constructor(private val server: HttpServer, private val pool: ExecutorService) : AutoCloseable {
    /** The port actually bound. */
    val port: Int get() = server.address.port

    /** "http://127.0.0.1:PORT", no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    override fun close() = stop()

    companion object {
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
            val community = Community(System.currentTimeMillis())
            http.createContext("/") { ex -> Handler(community, http.address.port).handle(ex) }
            http.executor = pool
            http.start()
            return StubServer(http, pool)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8080
    val s = StubServer.start(port)
    println("Stub community server (not the real server) on ${s.baseUrl}  - log in with demo / demo123")
    Thread.currentThread().join()
}

// ---------------------------------------------------------------- model

private class ApiError(val status: Int, override val message: String) : RuntimeException(message)

private class User(
    val id: Int, val username: String, val password: String, var nickname: String, var bio: String,
    val verified: Boolean, val role: String, val createdAt: Long, var exp: Int, var coins: Int,
    var gender: String = "未知", var avatar: String = "",
    var lastCheckin: LocalDate? = null, var streak: Int = 0,
)

private class PollOption(val id: Int, val text: String, val voters: MutableSet<Int> = mutableSetOf())
private class Poll(val id: Int, val multiple: Boolean, val endsAt: Long?, val options: List<PollOption>)

private class Post(
    val id: Int, val authorId: Int, var title: String, var content: String, var link: String,
    var topicId: Int, var images: List<String>, var tags: List<String>, val createdAt: Long,
    var poll: Poll?, var views: Int = 0, var shares: Int = 0, var edited: Boolean = false,
) { val likes = mutableSetOf<Int>() }

private class Comment(val id: Int, val postId: Int, val authorId: Int, val content: String, val replyTo: Int, val createdAt: Long) {
    val likes = mutableSetOf<Int>()
}

private class Topic(val id: Int, val name: String, val group: String, val icon: String, val desc: String, val baseMembers: Int) {
    val subscribers = mutableSetOf<Int>()
}

private class Note(
    val id: Int, val userId: Int, val type: String, val actorId: Int, val targetType: String,
    val targetId: Int, val content: String, val createdAt: Long, var read: Boolean = false,
)

private class Fav(val userId: Int, val postId: Int, val folder: String, val at: Long)
private class Banner(val id: Int, val title: String, val subtitle: String, val colors: List<String>, val url: String)
private class Upload(val contentType: String, val bytes: ByteArray)

/** A task or badge rule: [metric] reads a number from the user's state. */
private class Rule(
    val code: String, val name: String, val descr: String, val icon: String, val target: Int,
    val exp: Int = 0, val coins: Int = 0, val metric: String,
)

private const val DEFAULT_FOLDER = "默认收藏夹"
private val LEVELS = intArrayOf(0, 50, 150, 300, 500, 800, 1200, 1700, 2300, 3000)

private val TASKS = listOf(
    Rule("checkin", "每日签到", "每天登录即完成签到", "calendar", 1, 5, 2, "checkin_today"),
    Rule("post", "发布一篇帖子", "分享你的经验、问题或作品", "edit", 1, 20, 5, "posts"),
    Rule("comment", "参与讨论", "累计发表 3 条评论", "comment", 3, 15, 3, "comments"),
    Rule("like", "点赞 5 次", "给喜欢的帖子或评论点赞", "like", 5, 10, 2, "likes_given"),
    Rule("favorite", "收藏 2 篇帖子", "把好内容收进收藏夹", "star", 2, 10, 2, "favorites"),
    Rule("follow", "关注 1 位开发者", "关注感兴趣的作者", "user", 1, 10, 2, "following"),
)

private val BADGES = listOf(
    Rule("first_post", "初来乍到", "发布第一篇帖子", "edit", 1, metric = "posts"),
    Rule("writer", "笔耕不辍", "累计发布 5 篇帖子", "edit", 5, metric = "posts"),
    Rule("talker", "畅所欲言", "累计发表 10 条评论", "comment", 10, metric = "comments"),
    Rule("liked10", "小有人气", "累计获得 10 个赞", "like", 10, metric = "likes_received"),
    Rule("liked50", "人气之星", "累计获得 50 个赞", "star", 50, metric = "likes_received"),
    Rule("social", "广结善缘", "拥有 3 位粉丝", "user", 3, metric = "followers"),
    Rule("checkin7", "坚持不懈", "连续签到 7 天", "calendar", 7, metric = "checkin_streak"),
    Rule("collector", "收藏家", "收藏 5 篇帖子", "star", 5, metric = "favorites"),
)

private fun obj(vararg kv: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in kv) if (v != null) o.put(k, if (v is Collection<*>) arr(v) else v)
    return o
}

private fun arr(items: Collection<*>): JSONArray {
    val a = JSONArray()
    items.forEach { a.put(it) }
    return a
}

/** Largest-remainder integer percentages; they sum to 100 unless every count is 0. */
private fun percents(votes: List<Int>): List<Int> {
    val total = votes.sum()
    if (total == 0) return votes.map { 0 }
    val exact = votes.map { it * 100.0 / total }
    val out = exact.map { it.toInt() }.toMutableList()
    val left = 100 - out.sum()
    exact.indices.sortedByDescending { exact[it] - out[it] }.take(left).forEach { out[it]++ }
    return out
}

private fun splitList(s: String): List<String> = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }

// ---------------------------------------------------------------- state and rules

private class Community(private val startedAt: Long) {
    val users = mutableListOf<User>()
    val posts = mutableListOf<Post>()
    val comments = mutableListOf<Comment>()
    val topics = mutableListOf<Topic>()
    val banners = mutableListOf<Banner>()
    val notes = mutableListOf<Note>()
    val favs = mutableListOf<Fav>()
    val follows = mutableSetOf<Pair<Int, Int>>() // follower to followee
    val folders = mutableMapOf<Int, MutableList<String>>() // extra folder names per user
    val claims = mutableSetOf<String>() // "userId:claimKey"
    val tokens = mutableMapOf<String, Int>()
    val uploads = mutableMapOf<String, Upload>()
    val tagIds = linkedMapOf<String, Int>() // lower-case name to id
    private val seqs = mutableMapOf<String, Int>()
    private val rnd = SecureRandom()
    private val zone = ZoneId.systemDefault()
    private val dtFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone)
    private val dFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(zone)

    init { seed() }

    fun now() = System.currentTimeMillis()
    /** Ids count from 1 per kind of thing. */
    fun nextId(kind: String): Int = ((seqs[kind] ?: 0) + 1).also { seqs[kind] = it }
    fun today(): LocalDate = LocalDate.now(zone)
    fun dateTime(t: Long): String = dtFmt.format(Instant.ofEpochMilli(t))

    fun ago(t: Long): String {
        val s = (now() - t) / 1000
        return when {
            s < 60 -> "刚刚"
            s < 3600 -> "${s / 60}分钟前"
            s < 86400 -> "${s / 3600}小时前"
            s < 2 * 86400 -> "昨天"
            s < 30 * 86400 -> "${s / 86400}天前"
            else -> dFmt.format(Instant.ofEpochMilli(t))
        }
    }

    fun user(id: Int) = users.firstOrNull { it.id == id } ?: throw ApiError(404, "用户不存在")
    fun post(id: Int) = posts.firstOrNull { it.id == id } ?: throw ApiError(404, "帖子不存在或已删除")
    fun newestFirst(list: List<Post>) = list.sortedWith(compareByDescending<Post> { it.createdAt }.thenByDescending { it.id })

    fun token(u: User): String {
        val bytes = ByteArray(24).also { rnd.nextBytes(it) }
        val t = bytes.joinToString("") { "%02x".format(it) }
        tokens[t] = u.id
        return t
    }

    /** Login counts as the day's sign-in. */
    fun checkIn(u: User) {
        val d = today()
        if (u.lastCheckin == d) return
        u.streak = if (u.lastCheckin == d.minusDays(1)) u.streak + 1 else 1
        u.lastCheckin = d
    }

    fun notify(to: Int, actor: Int, type: String, targetType: String, targetId: Int, content: String, at: Long = now()) {
        if (to != actor) notes += Note(nextId("note"), to, type, actor, targetType, targetId, content, at)
    }

    fun tagId(name: String): Int = tagIds.getOrPut(name.lowercase()) { tagIds.size + 1 }

    fun cleanTags(raw: String): List<String> =
        splitList(raw).map { it.trimStart('#').trim() }.filter { it.isNotEmpty() && it.length <= 20 }
            .distinctBy { it.lowercase() }.take(8).onEach { tagId(it) }

    fun tagCount(name: String) = posts.count { p -> p.tags.any { it.equals(name, true) } }

    fun metric(u: User, m: String): Int = when (m) {
        "posts" -> posts.count { it.authorId == u.id }
        "comments" -> comments.count { it.authorId == u.id }
        "likes_given" -> posts.count { u.id in it.likes } + comments.count { u.id in it.likes }
        "likes_received" -> posts.filter { it.authorId == u.id }.sumOf { it.likes.size } +
            comments.filter { it.authorId == u.id }.sumOf { it.likes.size }
        "favorites" -> favs.count { it.userId == u.id }
        "following" -> follows.count { it.first == u.id }
        "followers" -> follows.count { it.second == u.id }
        "checkin_today" -> if (u.lastCheckin == today()) 1 else 0
        "checkin_streak" -> if (u.lastCheckin == today() || u.lastCheckin == today().minusDays(1)) u.streak else 0
        else -> 0
    }

    fun levelOf(exp: Int) = LEVELS.count { exp >= it }

    fun progress(exp: Int): JSONObject {
        val lv = levelOf(exp)
        val floor = LEVELS[lv - 1]
        val next = if (lv < LEVELS.size) LEVELS[lv] else floor
        val need = next - floor
        val inLevel = exp - floor
        return obj(
            "level" to lv, "exp" to exp, "level_exp" to inLevel, "level_need" to need, "next_exp" to next,
            "percent" to if (need <= 0) 100 else inLevel * 100 / need,
        )
    }

    fun claimKey(u: User, r: Rule) = if (r.code == "checkin") "${u.id}:checkin@${today()}" else "${u.id}:${r.code}"

    // ---------------- JSON views

    fun briefJson(u: User) = obj(
        "id" to u.id, "uid" to "RL${10000 + u.id}", "nickname" to u.nickname, "username" to u.username,
        "bio" to u.bio, "avatar" to u.avatar, "level" to levelOf(u.exp), "verified" to u.verified,
    )

    fun userJson(u: User, viewer: User?): JSONObject = briefJson(u).apply {
        put("gender", u.gender); put("coins", u.coins); put("role", u.role); put("status", "normal")
        put("created_at", dFmt.format(Instant.ofEpochMilli(u.createdAt)))
        put("followed", viewer != null && (viewer.id to u.id) in follows)
        put("followers", metric(u, "followers")); put("following", metric(u, "following"))
        put("likes_received", metric(u, "likes_received"))
        put("checked_in", u.lastCheckin == today()); put("exp", u.exp)
        put("badge_count", BADGES.count { metric(u, it.metric) >= it.target })
        put("checkin_streak", metric(u, "checkin_streak")); put("progress", progress(u.exp))
    }

    fun pollJson(p: Poll, viewer: User?): JSONObject {
        val votes = p.options.map { it.voters.size }
        val pct = percents(votes)
        return obj(
            "id" to p.id, "multiple" to p.multiple, "ends_at" to (p.endsAt?.let { dateTime(it) } ?: ""),
            "expired" to (p.endsAt != null && p.endsAt < now()), "total" to votes.sum(),
            "voted" to p.options.filter { viewer != null && viewer.id in it.voters }.map { it.id },
            "options" to p.options.mapIndexed { i, o -> obj("id" to o.id, "text" to o.text, "votes" to votes[i], "percent" to pct[i]) },
        )
    }

    fun postJson(p: Post, viewer: User?): JSONObject {
        val a = user(p.authorId)
        return obj(
            "id" to p.id, "author" to a.nickname, "author_avatar" to a.avatar, "author_id" to a.id,
            "level" to levelOf(a.exp), "verified" to a.verified, "time" to ago(p.createdAt),
            "date_time" to dateTime(p.createdAt), "title" to p.title, "content" to p.content, "link" to p.link,
            "images" to p.images, "likes" to p.likes.size, "comments" to comments.count { it.postId == p.id },
            "shares" to p.shares, "views" to p.views, "liked" to (viewer != null && viewer.id in p.likes),
            "favorited" to (viewer != null && favs.any { it.userId == viewer.id && it.postId == p.id }),
            "status" to "published", "topic" to (topics.firstOrNull { it.id == p.topicId }?.name ?: ""),
            "topic_id" to p.topicId,
            "author_followed" to (viewer != null && (viewer.id to a.id) in follows),
            "type" to if (p.poll != null) "poll" else "normal", "tags" to p.tags, "edited" to p.edited,
            "poll" to p.poll?.let { pollJson(it, viewer) },
        )
    }

    fun commentJson(c: Comment, viewer: User?): JSONObject {
        val a = user(c.authorId)
        val replyName = comments.firstOrNull { it.id == c.replyTo }?.let { user(it.authorId).nickname } ?: ""
        return obj(
            "id" to c.id, "post_id" to c.postId, "author" to a.nickname, "author_avatar" to a.avatar,
            "author_id" to a.id, "level" to levelOf(a.exp), "content" to c.content, "reply_to" to replyName,
            "time" to ago(c.createdAt), "likes" to c.likes.size, "liked" to (viewer != null && viewer.id in c.likes),
        )
    }

    fun topicJson(t: Topic, viewer: User?) = obj(
        "id" to t.id, "name" to t.name, "group" to t.group, "icon" to t.icon, "desc" to t.desc,
        "posts" to posts.count { it.topicId == t.id }, "members" to t.baseMembers + t.subscribers.size,
        "subscribed" to (viewer != null && viewer.id in t.subscribers),
    )

    fun noteJson(n: Note): JSONObject {
        val a = user(n.actorId)
        return obj(
            "id" to n.id, "type" to n.type, "actor" to a.nickname, "actor_avatar" to a.avatar, "actor_id" to a.id,
            "target_type" to n.targetType, "target_id" to n.targetId, "content" to n.content, "read" to n.read,
            "time" to ago(n.createdAt),
        )
    }

    fun page(list: List<Post>, params: Map<String, String>, viewer: User?): JSONObject {
        val page = (params["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (params["size"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        val items = list.drop((page - 1) * size).take(size).map { postJson(it, viewer) }
        return obj("list" to items, "total" to list.size, "page" to page, "size" to size)
    }

    // ---------------- writes shared by handlers and the seed

    /** Validates and applies publish/edit params to [target] (new post when null). */
    fun savePost(author: User, params: Map<String, String>, target: Post?): Post {
        val title = params["title"].orEmpty().trim()
        val content = params["content"].orEmpty().trim()
        if (title.isEmpty() && content.isEmpty()) throw ApiError(400, "标题和内容不能都为空")
        if (title.length > 100) throw ApiError(400, "标题不能超过 100 个字")
        if (content.length > 20000) throw ApiError(400, "内容太长了")
        val topicId = params["topic_id"]?.trim()?.toIntOrNull()?.takeIf { id -> topics.any { it.id == id } } ?: 0
        val images = splitList(params["images"].orEmpty()).take(9)
        val tags = cleanTags(params["tags"].orEmpty())
        val optsRaw = params["poll_options"].orEmpty().trim()
        var poll: Poll? = null
        if (optsRaw.isNotEmpty()) {
            val a = runCatching { JSONArray(optsRaw) }.getOrNull() ?: throw ApiError(400, "投票选项格式不正确")
            val texts = (0 until a.length()).map { a.optString(it, "").trim() }.filter { it.isNotEmpty() }.distinct()
            if (texts.size < 2) throw ApiError(400, "投票至少要有 2 个选项")
            if (texts.size > 10) throw ApiError(400, "投票最多 10 个选项")
            val days = params["poll_days"]?.trim()?.toIntOrNull() ?: 0
            poll = Poll(nextId("poll"), params["poll_multiple"] == "1", if (days > 0) now() + days * 86_400_000L else null,
                texts.map { PollOption(nextId("option"), it) })
        }
        val p = target ?: Post(nextId("post"), author.id, "", "", "", 0, emptyList(), emptyList(), now(), null).also { posts += it }
        p.title = title; p.content = content; p.link = params["link"].orEmpty().trim(); p.topicId = topicId
        p.images = images; p.tags = tags
        // A poll that already has votes is kept as it is when editing.
        if (target == null || target.poll?.options?.all { it.voters.isEmpty() } != false) p.poll = poll
        if (target != null) p.edited = true
        return p
    }

    fun toggleLikePost(u: User, p: Post): Boolean {
        if (!p.likes.remove(u.id)) {
            p.likes += u.id
            notify(p.authorId, u.id, "like", "post", p.id, p.title.ifEmpty { p.content.take(30) })
            return true
        }
        return false
    }

    fun addComment(u: User, p: Post, content: String, replyTo: Int, at: Long = now()): Comment {
        val c = Comment(nextId("comment"), p.id, u.id, content, replyTo, at)
        comments += c
        notify(p.authorId, u.id, "comment", "post", p.id, content.take(60), at)
        comments.firstOrNull { it.id == replyTo }?.let {
            if (it.authorId != p.authorId) notify(it.authorId, u.id, "comment", "post", p.id, content.take(60), at)
        }
        return c
    }

    fun toggleFollow(u: User, other: User, at: Long = now()): Boolean {
        if (u.id == other.id) throw ApiError(400, "不能关注自己")
        val key = u.id to other.id
        if (!follows.remove(key)) {
            follows += key
            notify(other.id, u.id, "follow", "user", u.id, "", at)
            return true
        }
        return false
    }

    fun foldersOf(u: User): List<String> =
        (listOf(DEFAULT_FOLDER) + folders[u.id].orEmpty() + favs.filter { it.userId == u.id }.map { it.folder }).distinct()

    // ---------------- seed

    private fun seed() {
        val t0 = startedAt
        val min = 60_000L
        val day = 1440 * min
        fun mkUser(name: String, pw: String, nick: String, bio: String, exp: Int, coins: Int, verified: Boolean = false, role: String = "user") =
            User(nextId("user"), name, pw, nick, bio, verified, role, t0 - 200 * day + users.size * 9 * day, exp, coins).also { users += it }
        val demo = mkUser("demo", "demo123", "阿澜", "刚入坑 Compose 的安卓开发者", 120, 30)
        val kt = mkUser("kotlinfan", "kotlin123", "Kotlin布道师", "Kotlin / Compose，写代码也写文章", 1350, 420, true, "admin")
        val px = mkUser("pixel", "pixel123", "像素画师", "设计转开发，关注 UI 与动效", 640, 150, true)
        val bug = mkUser("bugcatcher", "bug123456", "捉虫小队长", "专治各种疑难杂症", 880, 260)
        val rust = mkUser("rustacean", "rust123", "锈儿", "构建工具爱好者", 320, 90)
        val cof = mkUser("coffee", "coffee123", "一杯美式", "没有咖啡写不了代码", 210, 60)
        demo.lastCheckin = today().minusDays(1); demo.streak = 3
        kt.lastCheckin = today(); kt.streak = 12
        val u = listOf(demo, kt, px, bug, rust, cof)

        listOf(
            Triple("Android 开发", "android", "系统 API、适配与架构"), Triple("Jetpack Compose", "compose", "声明式 UI 的一切"),
            Triple("Bug 互助", "bug", "贴出报错，大家一起排查"), Triple("构建与工具", "build", "Gradle、Maven 与 IDE 技巧"),
            Triple("性能优化", "flash", "启动、内存、卡顿"),
        ).forEachIndexed { i, (n, ic, d) -> topics += Topic(nextId("topic"), n, "开发技术", ic, d, 300 + i * 57) }
        listOf(
            Triple("设计与 UI", "palette", "配色、图标与交互"), Triple("摸鱼茶水间", "coffee", "聊点代码以外的"),
            Triple("安全与隐私", "shield", "数据保护与攻防"),
        ).forEachIndexed { i, (n, ic, d) -> topics += Topic(nextId("topic"), n, "社区生活", ic, d, 180 + i * 41) }
        val tp = topics.map { it.id }
        topics[1].subscribers += demo.id; topics[6].subscribers += demo.id

        // author index, topic index, minutes ago, title, content, images, tags, link
        data class S(val a: Int, val t: Int, val ago: Long, val title: String, val content: String, val img: String = "", val tags: String = "", val link: String = "")
        val seeds = listOf(
            S(1, 0, 30 * 1440, "Android 14 适配踩坑合集", "前台服务类型、精确闹钟权限、隐式广播……把这次升级遇到的问题整理了一下。", "shot_tree", "Android,适配"),
            S(2, 5, 28 * 1440, "分享一套 Material 3 配色方案", "基于动态取色做了一套品牌色的浅色/深色方案，附上色板。", "shot_ui", "设计,Material3"),
            S(3, 2, 26 * 1440, "RecyclerView 嵌套滑动冲突怎么解决？", "ViewPager2 里套了横向列表，竖向滑动时总被拦截，求思路。", "", "Android,Bug"),
            S(4, 3, 25 * 1440, "Gradle 构建提速：配置缓存实测", "打开 configuration cache 后增量构建从 48s 降到 19s，记录一下需要改的插件。", "shot_chart", "Gradle,构建"),
            S(0, 6, 24 * 1440, "新人报到，请多关照", "刚开始学安卓开发，主要在写 Compose，希望在这里多学习！", "", "新人"),
            S(5, 6, 22 * 1440, "程序员的咖啡清单", "手冲、冷萃、挂耳，各有各的适用场景，说说你们的最爱。", "feed_editor", "摸鱼"),
            S(1, 1, 20 * 1440, "Compose 中 remember 与 rememberSaveable 的区别", "remember 只在重组间保留；rememberSaveable 还能跨配置变更和进程重建。", "shot_editor", "Compose,Kotlin", "https://developer.android.com/jetpack/compose/state"),
            S(2, 5, 18 * 1440, "图标设计的 8px 网格", "为什么图标要对齐像素网格？放大看一眼就知道了。", "", "设计"),
            S(3, 2, 17 * 1440, "一次 ANR 排查记录", "主线程在等一个 Binder 调用，traces.txt 里一眼就能看到。", "shot_crash,shot_terminal", "Bug,性能"),
            S(4, 3, 15 * 1440, "构建工具你更喜欢哪个？", "投票看看大家的选择，可以多选。", "", "Gradle,投票"),
            S(5, 4, 14 * 1440, "启动速度优化：从 1.8s 到 0.9s", "延迟初始化 + 启动任务编排 + Baseline Profile，三板斧。", "shot_chart", "性能,Android"),
            S(1, 1, 13 * 1440, "LazyColumn 性能调优清单", "稳定的 key、contentType、避免在 item 里做重计算，derivedStateOf 用起来。", "shot_ui", "Compose,性能"),
            S(2, 7, 12 * 1440, "App 里怎么安全地存 token？", "EncryptedSharedPreferences 还是 DataStore + Keystore？大家怎么做的。", "", "安全,Android"),
            S(3, 0, 11 * 1440, "协程取消的那些坑", "CancellationException 千万别吞掉；finally 里挂起要用 NonCancellable。", "feed_terminal", "Kotlin,协程"),
            S(4, 3, 10 * 1440, "Kotlin 2.x 升级笔记", "K2 编译器默认开启，kapt 相关的插件需要留意。", "", "Kotlin,构建", "https://kotlinlang.org/docs/whatsnew20.html"),
            S(5, 6, 9 * 1440, "周末写了个小游戏", "用 Compose Canvas 写了个贪吃蛇，代码不到 300 行。", "shot_tree", "摸鱼,Compose"),
            S(1, 4, 8 * 1440, "Baseline Profile 实战", "用 Macrobenchmark 生成 profile，冷启动快了 30%。", "shot_chart", "性能"),
            S(2, 5, 7 * 1440, "暗色模式配色要点", "不要用纯黑背景；降低饱和度；注意层级用明度区分。", "shot_ui,shot_editor", "设计,Material3"),
            S(3, 2, 6 * 1440, "Compose 预览不显示的解决办法", "检查 ui-tooling 依赖是否是 debugImplementation，再清一下缓存。", "shot_crash", "Compose,Bug"),
            S(0, 1, 5 * 1440, "第一次用 Compose 写列表，求指点", "写了一个简单的待办列表，滑动有点卡，大家帮忙看看哪里写得不对。", "shot_editor", "Compose,新人"),
            S(4, 7, 4 * 1440, "混淆规则写法总结", "keep 规则别写太宽；反射、序列化相关的类要单独处理。", "feed_terminal", "安全,构建"),
            S(5, 0, 3 * 1440, "Android Studio 常用快捷键", "双击 Shift、Ctrl+Alt+L、Alt+Enter，效率翻倍。", "shot_terminal", "Android,效率"),
            S(1, 1, 30 * 60, "动画 API 速查", "animate*AsState、updateTransition、AnimatedVisibility 各自适合什么场景。", "", "Compose,动画"),
            S(2, 1, 5 * 60, "你们的项目用什么做状态管理？", "新项目选型中，想听听大家的实际经验。", "", "Compose,投票"),
            S(3, 6, 2 * 60, "今天修了一个离谱的 bug", "时区没处理，凌晨发的帖子显示成了昨天……", "shot_crash", "Bug,摸鱼"),
            S(5, 0, 3, "分享：我的开发环境配置", "终端、字体、插件一次列全，欢迎补充。", "feed_editor,shot_terminal", "效率", "https://github.com"),
        )
        for ((i, s) in seeds.withIndex()) {
            posts += Post(nextId("post"), u[s.a].id, s.title, s.content, s.link, tp[s.t], splitList(s.img), cleanTags(s.tags),
                t0 - s.ago * min, null, views = 40 + (i * 37) % 300, shares = i % 6)
        }
        val p = posts // p[0] is the oldest post
        fun poll(multiple: Boolean, ends: Long, texts: List<String>, votes: Map<Int, List<Int>>): Poll {
            val pl = Poll(nextId("poll"), multiple, ends, texts.map { PollOption(nextId("option"), it) })
            votes.forEach { (ui, opts) -> opts.forEach { pl.options[it].voters += u[ui].id } }
            return pl
        }
        p[9].poll = poll(true, t0 - 2 * day, listOf("Gradle Kotlin DSL", "Gradle Groovy", "Maven", "Bazel"),
            mapOf(1 to listOf(0, 2), 2 to listOf(0), 3 to listOf(1), 5 to listOf(0, 3)))
        p[23].poll = poll(false, t0 + 7 * day, listOf("ViewModel + StateFlow", "MVI", "Redux 风格", "其他"),
            mapOf(1 to listOf(0), 3 to listOf(0), 4 to listOf(0), 5 to listOf(1), 2 to listOf(2)))

        // likes by the other users (no notifications for these old ones except on demo's posts)
        for ((i, post) in p.withIndex()) for (x in u.drop(1)) {
            if (x.id != post.authorId && ((i + x.id) % 3 == 0 || i in listOf(6, 11, 23))) post.likes += x.id
        }
        listOf(2, 3, 5).forEach { ui -> if (u[ui].id != p[19].authorId) p[19].likes += u[ui].id }
        p[4].likes += kt.id
        // px's like on post 20 is the recent, unread one below
        for (post in listOf(p[4], p[19])) post.likes.filter { it != demo.id && !(post === p[19] && it == px.id) }.forEachIndexed { k, liker ->
            notify(demo.id, liker, "like", "post", post.id, post.title, minOf(post.createdAt + (k + 1) * 47 * min, t0 - 3 * day))
        }
        notify(demo.id, px.id, "like", "post", p[19].id, p[19].title, t0 - 12 * min)
        listOf(p[23], p[21], p[18]).forEach { it.likes += demo.id }

        // comments: post index, author index, minutes after the post, text, reply-to (index into this list, -1 none)
        val cs = listOf(
            listOf(19, 1, 30, "不错的开始！LazyColumn 记得给 item 加 key。", -1),
            listOf(19, 3, 60, "可以看看那篇 LazyColumn 性能调优清单。", -1),
            listOf(19, 0, 90, "谢谢大佬，已经加上 key 了，确实流畅多了", 0),
            listOf(4, 1, 20, "欢迎欢迎！", -1), listOf(4, 5, 40, "欢迎新人~", -1),
            listOf(6, 2, 60, "讲得很清楚，收藏了", -1), listOf(6, 4, 120, "rememberSaveable 存不了的类型要自定义 Saver", -1),
            listOf(8, 1, 30, "traces 分析那段很有用", -1), listOf(23, 4, 30, "StateFlow 一把梭", -1),
            listOf(23, 5, 60, "MVI 写起来样板代码有点多", -1), listOf(24, 2, 20, "哈哈哈，时区问题永远的痛", -1),
            listOf(25, 1, 1, "配置很干净！", -1), listOf(11, 3, 200, "derivedStateOf 那条很关键", -1),
            listOf(13, 0, 300, "学到了，原来 CancellationException 不能吞掉", -1),
        )
        val made = mutableListOf<Comment>()
        for (c in cs) {
            val post = p[c[0] as Int]
            val at = minOf(post.createdAt + (c[2] as Int) * min, t0 - 30_000L)
            made += addComment(u[c[1] as Int], post, c[3] as String, (c[4] as Int).let { if (it >= 0) made[it].id else 0 }, at)
        }
        made[0].likes += listOf(demo.id, bug.id); made[8].likes += listOf(kt.id, px.id, cof.id); made[6].likes += demo.id

        toggleFollow(kt, demo, t0 - 20 * day); toggleFollow(px, demo, t0 - 10 * day); toggleFollow(cof, demo, t0 - 40 * min)
        toggleFollow(demo, kt, t0 - 21 * day)
        listOf(px to kt, bug to kt, rust to kt, cof to kt, kt to px, bug to px, kt to bug, cof to bug).forEach { (a, b) -> toggleFollow(a, b, t0 - 15 * day) }
        notes.forEach { it.read = it.createdAt < t0 - 3600_000L }

        folders[demo.id] = mutableListOf("学习资料", "稍后阅读")
        favs += Fav(demo.id, p[23].id, DEFAULT_FOLDER, t0 - 60 * min)
        favs += Fav(demo.id, p[11].id, "学习资料", t0 - 5 * day)
        favs += Fav(demo.id, p[6].id, "学习资料", t0 - 9 * day)
        favs += Fav(kt.id, p[8].id, DEFAULT_FOLDER, t0 - 9 * day)
        claims += "${demo.id}:follow"

        banners += Banner(nextId("banner"), "Compose 专题周", "本周精选 Compose 实战文章", listOf("#4F46E5", "#06B6D4"), "/tags/Compose")
        banners += Banner(nextId("banner"), "新人任务开启", "完成任务领经验和金币", listOf("#F97316", "#F43F5E"), "/tasks")
        banners += Banner(nextId("banner"), "客户端安全月", "一起聊聊数据保护与攻防", listOf("#10B981", "#3B82F6"), "/topics/${tp[7]}")
    }
}

// ---------------------------------------------------------------- HTTP

private class Call(
    val c: Community, val ex: HttpExchange, val vars: List<String>, val params: Map<String, String>,
    val viewer: User?, val tokenSent: Boolean, val body: ByteArray, val boundPort: Int,
) {
    fun me(): User = viewer ?: throw ApiError(401, if (tokenSent) "登录已过期，请重新登录" else "请先登录")
    fun id(i: Int = 0): Int = vars[i].toIntOrNull() ?: throw ApiError(404, "内容不存在")
    fun p(k: String) = params[k].orEmpty()
}

private class Route(val method: String, pattern: String, val fn: (Call) -> Any) {
    val parts = pattern.trim('/').split('/')
    fun match(method: String, segs: List<String>): List<String>? {
        if (method != this.method || segs.size != parts.size) return null
        val vars = mutableListOf<String>()
        for ((a, b) in parts.zip(segs)) if (a == "*") vars += b else if (a != b) return null
        return vars
    }
}

private class Handler(val c: Community, val boundPort: Int) {
    fun handle(ex: HttpExchange) {
        var status = 200
        var body: ByteArray
        var type = "application/json; charset=utf-8"
        try {
            val raw = ex.requestBody.use { it.readBytes() }
            val segs = ex.requestURI.rawPath.trim('/').split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
            val params = LinkedHashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, params)
            val ctype = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            if (segs != listOf("upload") && (ctype.isEmpty() || ctype.contains("form-urlencoded"))) parseForm(String(raw, Charsets.UTF_8), params)
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
            val token = if (auth.startsWith("Bearer ", true)) auth.substring(7).trim() else ""
            val result: Any = synchronized(c) {
                if (ex.requestMethod == "GET" && segs.size == 2 && segs[0] == "files") {
                    val f = c.uploads[segs[1]] ?: throw ApiError(404, "文件不存在")
                    type = f.contentType
                    f.bytes
                } else {
                    val viewer = c.tokens[token]?.let { id -> c.users.firstOrNull { it.id == id } }
                    val (route, vars) = ROUTES.firstNotNullOfOrNull { r -> r.match(ex.requestMethod, segs)?.let { r to it } }
                        ?: throw ApiError(404, "接口不存在")
                    route.fn(Call(c, ex, vars, params, viewer, token.isNotEmpty(), raw, boundPort))
                }
            }
            body = if (result is ByteArray) result else result.toString().toByteArray(Charsets.UTF_8)
        } catch (e: ApiError) {
            status = e.status
            body = obj("message" to e.message).toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            status = 500
            body = obj("message" to "服务器开小差了，请稍后再试").toString().toByteArray(Charsets.UTF_8)
            e.printStackTrace()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        if (s.isNullOrEmpty()) return
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            into[k] = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }
    }
}

private val ROUTES: List<Route> = listOf(
    // ---- auth and me
    Route("POST", "auth/login") { x ->
        val name = x.p("username").trim()
        if (name.isEmpty() || x.p("password").isEmpty()) throw ApiError(400, "请输入账号和密码")
        val u = x.c.users.firstOrNull { it.username.equals(name, true) && it.password == x.p("password") }
            ?: throw ApiError(400, "用户名或密码错误")
        x.c.checkIn(u)
        obj("token" to x.c.token(u), "user" to x.c.userJson(u, u))
    },
    Route("POST", "auth/register") { x ->
        val name = x.p("username").trim()
        val nick = x.p("nickname").trim()
        if (!Regex("[A-Za-z0-9_]{3,20}").matches(name)) throw ApiError(400, "账号需为 3-20 位字母、数字或下划线")
        if (x.p("password").length < 6) throw ApiError(400, "密码至少 6 位")
        if (nick.isEmpty()) throw ApiError(400, "请输入昵称")
        if (nick.length > 20) throw ApiError(400, "昵称不能超过 20 个字")
        if (x.c.users.any { it.username.equals(name, true) }) throw ApiError(400, "用户名已被占用")
        val u = User(x.c.nextId("user"), name, x.p("password"), nick, "", false, "user", x.c.now(), 0, 0)
        x.c.users += u
        x.c.checkIn(u)
        obj("token" to x.c.token(u), "user" to x.c.userJson(u, u))
    },
    Route("GET", "me") { x -> x.c.userJson(x.me(), x.me()) },
    Route("POST", "me") { x ->
        val u = x.me()
        x.params["nickname"]?.trim()?.let {
            if (it.isEmpty()) throw ApiError(400, "昵称不能为空")
            if (it.length > 20) throw ApiError(400, "昵称不能超过 20 个字")
            u.nickname = it
        }
        x.params["bio"]?.trim()?.let { if (it.length > 100) throw ApiError(400, "简介不能超过 100 个字"); u.bio = it }
        x.params["gender"]?.trim()?.let { if (it.isNotEmpty()) u.gender = it }
        x.params["avatar"]?.trim()?.let { u.avatar = it }
        x.c.userJson(u, u)
    },
    Route("POST", "upload") { x ->
        x.me()
        if (x.body.isEmpty()) throw ApiError(400, "上传内容为空")
        if (x.body.size > 10 * 1024 * 1024) throw ApiError(413, "文件不能超过 10MB")
        val name = x.p("filename").ifBlank { "image.jpg" }.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        val key = "${x.c.nextId("upload")}-$name"
        val ctype = x.ex.requestHeaders.getFirst("Content-Type")?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        x.c.uploads[key] = Upload(ctype, x.body)
        val host = x.ex.requestHeaders.getFirst("Host")?.takeIf { it.isNotBlank() } ?: "127.0.0.1:${x.boundPort}"
        obj("url" to "http://$host/files/$key")
    },
    // ---- posts
    Route("GET", "posts") { x ->
        val topic = x.params["topic_id"]?.toIntOrNull()
        x.c.page(x.c.newestFirst(x.c.posts.filter { topic == null || it.topicId == topic }), x.params, x.viewer)
    },
    Route("POST", "posts") { x -> x.c.postJson(x.c.savePost(x.me(), x.params, null), x.me()) },
    Route("GET", "posts/*") { x -> x.c.post(x.id()).let { it.views++; x.c.postJson(it, x.viewer) } },
    Route("POST", "posts/*") { x ->
        val p = x.c.post(x.id())
        if (p.authorId != x.me().id) throw ApiError(403, "只能编辑自己的帖子")
        x.c.postJson(x.c.savePost(x.me(), x.params, p), x.me())
    },
    Route("POST", "posts/*/like") { x ->
        val p = x.c.post(x.id())
        val liked = x.c.toggleLikePost(x.me(), p)
        obj("likes" to p.likes.size, "liked" to liked)
    },
    Route("POST", "comments/*/like") { x ->
        val cm = x.c.comments.firstOrNull { it.id == x.id() } ?: throw ApiError(404, "评论不存在")
        val u = x.me()
        val liked = if (cm.likes.remove(u.id)) false else {
            cm.likes += u.id
            x.c.notify(cm.authorId, u.id, "like", "post", cm.postId, cm.content.take(60)); true
        }
        obj("likes" to cm.likes.size, "liked" to liked)
    },
    Route("GET", "posts/*/comments") { x ->
        val p = x.c.post(x.id())
        val list = x.c.comments.filter { it.postId == p.id }
        val sorted = if (x.p("sort") == "hot") list.sortedWith(compareByDescending<Comment> { it.likes.size }.thenByDescending { it.createdAt })
        else list.sortedWith(compareByDescending<Comment> { it.createdAt }.thenByDescending { it.id })
        arr(sorted.map { x.c.commentJson(it, x.viewer) })
    },
    Route("POST", "posts/*/comments") { x ->
        val p = x.c.post(x.id())
        val text = x.p("content").trim()
        if (text.isEmpty()) throw ApiError(400, "评论内容不能为空")
        if (text.length > 2000) throw ApiError(400, "评论不能超过 2000 个字")
        val reply = x.params["reply_to"]?.toIntOrNull()?.takeIf { id -> x.c.comments.any { it.id == id && it.postId == p.id } } ?: 0
        x.c.commentJson(x.c.addComment(x.me(), p, text, reply), x.me())
    },
    Route("POST", "posts/*/vote") { x ->
        val p = x.c.post(x.id())
        val u = x.me()
        val poll = p.poll ?: throw ApiError(400, "这个帖子没有投票")
        if (poll.endsAt != null && poll.endsAt < x.c.now()) throw ApiError(400, "投票已结束")
        if (poll.options.any { u.id in it.voters }) throw ApiError(400, "你已经投过票了")
        val ids = splitList(x.p("option_ids")).map { it.toIntOrNull() ?: throw ApiError(400, "投票选项无效") }.distinct()
        if (ids.isEmpty()) throw ApiError(400, "请选择投票选项")
        if (!poll.multiple && ids.size > 1) throw ApiError(400, "这是单选投票，只能选一项")
        val chosen = ids.map { id -> poll.options.firstOrNull { it.id == id } ?: throw ApiError(400, "投票选项无效") }
        chosen.forEach { it.voters += u.id }
        x.c.postJson(p, u)
    },
    Route("POST", "posts/*/favorite") { x ->
        val p = x.c.post(x.id())
        val u = x.me()
        val old = x.c.favs.firstOrNull { it.userId == u.id && it.postId == p.id }
        if (old != null) x.c.favs.remove(old)
        else x.c.favs += Fav(u.id, p.id, x.p("folder").trim().take(20).ifEmpty { DEFAULT_FOLDER }, x.c.now())
        obj("favorited" to (old == null))
    },
    // ---- banners, tags, search
    Route("GET", "banners") { x ->
        arr(x.c.banners.map { obj("id" to it.id, "title" to it.title, "subtitle" to it.subtitle, "colors" to it.colors, "url" to it.url) })
    },
    Route("GET", "tags") { x ->
        val names = x.c.posts.flatMap { it.tags }.groupBy { it.lowercase() }
        val hot = names.map { (k, v) -> Triple(x.c.tagId(k), v.first(), v.size) }
            .sortedWith(compareByDescending<Triple<Int, String, Int>> { it.third }.thenBy { it.first }).take(20)
        arr(hot.map { obj("id" to it.first, "name" to it.second, "count" to it.third) })
    },
    Route("GET", "tags/*") { x ->
        val name = x.vars[0].trim().trimStart('#')
        val list = x.c.newestFirst(x.c.posts.filter { p -> p.tags.any { it.equals(name, true) } })
        val shown = list.firstOrNull()?.tags?.first { it.equals(name, true) } ?: name
        x.c.page(list, x.params, x.viewer).put("tag", obj("id" to (x.c.tagIds[name.lowercase()] ?: 0), "name" to shown, "count" to list.size))
    },
    Route("GET", "search") { x ->
        val q = x.p("q").trim()
        if (q.isEmpty()) obj("users" to emptyList<Any>(), "posts" to emptyList<Any>())
        else {
            val users = x.c.users.filter { it.nickname.contains(q, true) || it.username.contains(q, true) }.take(20)
            val posts = x.c.newestFirst(x.c.posts.filter { p ->
                p.title.contains(q, true) || p.content.contains(q, true) || p.tags.any { it.contains(q, true) }
            }).take(50)
            obj("users" to users.map { x.c.briefJson(it) }, "posts" to posts.map { x.c.postJson(it, x.viewer) })
        }
    },
    // ---- users
    Route("GET", "users/*") { x -> x.c.userJson(x.c.user(x.id()), x.viewer) },
    Route("GET", "users/*/posts") { x ->
        val u = x.c.user(x.id())
        arr(x.c.newestFirst(x.c.posts.filter { it.authorId == u.id }).map { x.c.postJson(it, x.viewer) })
    },
    Route("POST", "users/*/follow") { x ->
        val other = x.c.user(x.id())
        val followed = x.c.toggleFollow(x.me(), other)
        obj("followed" to followed, "followers" to x.c.metric(other, "followers"))
    },
    Route("GET", "users/*/following") { x ->
        val u = x.c.user(x.id())
        arr(x.c.follows.filter { it.first == u.id }.map { x.c.briefJson(x.c.user(it.second)) })
    },
    Route("GET", "users/*/followers") { x ->
        val u = x.c.user(x.id())
        arr(x.c.follows.filter { it.second == u.id }.map { x.c.briefJson(x.c.user(it.first)) })
    },
    // ---- topics, notifications, favorites, growth
    Route("GET", "topics") { x -> arr(x.c.topics.map { x.c.topicJson(it, x.viewer) }) },
    Route("POST", "topics/*/subscribe") { x ->
        val t = x.c.topics.firstOrNull { it.id == x.id() } ?: throw ApiError(404, "版块不存在")
        val u = x.me()
        val subscribed = if (t.subscribers.remove(u.id)) false else { t.subscribers += u.id; true }
        obj("subscribed" to subscribed, "members" to t.baseMembers + t.subscribers.size)
    },
    Route("GET", "notifications") { x ->
        val mine = x.c.notes.filter { it.userId == x.me().id }.sortedWith(compareByDescending<Note> { it.createdAt }.thenByDescending { it.id })
        obj("list" to mine.map { x.c.noteJson(it) }, "unread" to mine.count { !it.read })
    },
    Route("POST", "notifications") { x ->
        x.c.notes.filter { it.userId == x.me().id }.forEach { it.read = true }
        obj("unread" to 0)
    },
    Route("GET", "favorites") { x ->
        val u = x.me()
        val mine = x.c.favs.filter { it.userId == u.id }
        val folder = x.p("folder").trim()
        val shown = mine.filter { folder.isEmpty() || it.folder == folder }.sortedByDescending { it.at }
        obj(
            "folders" to x.c.foldersOf(u).map { f -> obj("name" to f, "count" to mine.count { it.folder == f }) },
            "list" to shown.mapNotNull { f -> x.c.posts.firstOrNull { it.id == f.postId } }.map { x.c.postJson(it, u) },
            "total" to shown.size,
        )
    },
    Route("GET", "tasks") { x ->
        val u = x.me()
        obj("level" to x.c.progress(u.exp), "coins" to u.coins, "list" to TASKS.map { r ->
            val n = x.c.metric(u, r.metric)
            obj(
                "code" to r.code, "title" to r.name, "descr" to r.descr, "target" to r.target, "progress" to minOf(n, r.target),
                "done" to (n >= r.target), "claimed" to (x.c.claimKey(u, r) in x.c.claims), "reward_exp" to r.exp,
                "reward_coins" to r.coins, "icon" to r.icon,
            )
        })
    },
    Route("POST", "tasks/*/claim") { x ->
        val u = x.me()
        val r = TASKS.firstOrNull { it.code == x.vars[0] } ?: throw ApiError(404, "任务不存在")
        if (x.c.metric(u, r.metric) < r.target) throw ApiError(400, "任务未完成")
        if (!x.c.claims.add(x.c.claimKey(u, r))) throw ApiError(400, "已领取")
        u.exp += r.exp
        u.coins += r.coins
        obj("exp" to r.exp, "coins" to r.coins, "total_exp" to u.exp, "total_coins" to u.coins, "level" to x.c.progress(u.exp))
    },
    Route("GET", "badges") { x ->
        val u = x.params["user_id"]?.toIntOrNull()?.takeIf { it > 0 }?.let { x.c.user(it) } ?: x.me()
        val list = BADGES.map { b ->
            obj("code" to b.code, "name" to b.name, "descr" to b.descr, "icon" to b.icon,
                "owned" to (x.c.metric(u, b.metric) >= b.target), "rule" to b.metric, "value" to b.target)
        }
        obj("owned" to list.count { it.optBoolean("owned") }, "total" to list.size, "list" to list)
    },
)
