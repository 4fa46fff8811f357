/*
 * Turns server JSON objects from org.json into the app's Api* models and AppVersion, one parse
 * function per model. The two private helpers optStr and strList turn missing or JSON-null fields
 * into empty strings or empty lists, while the opt* getters give 0 or false, so a sparse object
 * still yields a full model. parsePost builds its optional poll and options inline. parseUser
 * hands its nested progress object to parseLevelProgress. Keys are snake_case and are mapped one
 * to one onto camelCase fields.
 */
package com.ralriren.app.ui.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据模型的 JSON 解析（用 org.json）
 */

private fun JSONObject.optStr(k: String) = if (isNull(k)) "" else optString(k, "")
/**
 * Gives an empty list when the key is missing, null or not an array, and drops blank entries, so
 * ["a","","b"] becomes ["a","b"].
 */
private fun JSONObject.strList(k: String): List<String> {
    if (isNull(k)) return emptyList()
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).mapNotNull { a.optString(it, "").ifBlank { null } }
}

/**
 * A blank or missing "type" becomes "normal", and poll stays null unless "poll" is an object. A
 * poll option that is not an object makes getJSONObject throw a JSONException out of this
 * function, whereas a non-numeric "voted" entry just reads as 0.
 */
fun parsePost(o: JSONObject): ApiPost = ApiPost(
    id = o.optInt("id"),
    author = o.optStr("author"),
    authorAvatar = o.optStr("author_avatar"),
    authorId = o.optInt("author_id"),
    level = o.optInt("level"),
    verified = o.optBoolean("verified"),
    time = o.optStr("time"),
    dateTime = o.optStr("date_time"),
    title = o.optStr("title"),
    content = o.optStr("content"),
    link = o.optStr("link"),
    images = o.strList("images"),
    likes = o.optInt("likes"),
    comments = o.optInt("comments"),
    shares = o.optInt("shares"),
    views = o.optInt("views"),
    liked = o.optBoolean("liked"),
    favorited = o.optBoolean("favorited"),
    status = o.optStr("status"),
    topic = o.optStr("topic"),
    authorFollowed = o.optBoolean("author_followed", false),
    type = o.optStr("type").ifBlank { "normal" },
    tags = o.strList("tags"),
    edited = o.optBoolean("edited"),
    poll = o.optJSONObject("poll")?.let { p ->
        ApiPoll(
            id = p.optInt("id"),
            multiple = p.optBoolean("multiple"),
            endsAt = p.optStr("ends_at"),
            expired = p.optBoolean("expired"),
            total = p.optInt("total"),
            voted = p.optJSONArray("voted")?.let { a ->
                (0 until a.length()).map { a.optInt(it) }
            } ?: emptyList(),
            options = p.optJSONArray("options")?.let { a ->
                (0 until a.length()).map { i ->
                    val x = a.getJSONObject(i)
                    ApiPollOption(
                        id = x.optInt("id"),
                        text = x.optStr("text"),
                        votes = x.optInt("votes"),
                        percent = x.optInt("percent"),
                    )
                }
            } ?: emptyList(),
        )
    },
)

/**
 * An absent "reply_to" gives an empty string, not null, so callers test for blank to tell a reply
 * from a top-level comment.
 */
fun parseComment(o: JSONObject): ApiComment = ApiComment(
    id = o.optInt("id"),
    author = o.optStr("author"),
    authorAvatar = o.optStr("author_avatar"),
    level = o.optInt("level"),
    content = o.optStr("content"),
    replyTo = o.optStr("reply_to"),
    time = o.optStr("time"),
    likes = o.optInt("likes"),
    liked = o.optBoolean("liked"),
)

/**
 * Every field falls back to 0, false or an empty string, so a topic parsed from {} has id 0.
 */
fun parseTopic(o: JSONObject): ApiTopic = ApiTopic(
    id = o.optInt("id"),
    name = o.optStr("name"),
    group = o.optStr("group"),
    icon = o.optStr("icon"),
    desc = o.optStr("desc"),
    posts = o.optInt("posts"),
    members = o.optInt("members"),
    subscribed = o.optBoolean("subscribed"),
)

/**
 * "colors" goes through strList, so blank colour entries are dropped and the list may be shorter
 * than the server's array.
 */
fun parseBanner(o: JSONObject): ApiBanner = ApiBanner(
    id = o.optInt("id"),
    title = o.optStr("title"),
    subtitle = o.optStr("subtitle"),
    colors = o.strList("colors"),
    url = o.optStr("url"),
)

/**
 * progress is null only when "progress" is missing or not an object; the other counters default to
 * 0.
 */
fun parseUser(o: JSONObject): ApiUser = ApiUser(
    id = o.optInt("id"),
    uid = o.optStr("uid"),
    username = o.optStr("username"),
    nickname = o.optStr("nickname"),
    avatar = o.optStr("avatar"),
    bio = o.optStr("bio"),
    gender = o.optStr("gender"),
    level = o.optInt("level"),
    coins = o.optInt("coins"),
    verified = o.optBoolean("verified"),
    role = o.optStr("role"),
    status = o.optStr("status"),
    createdAt = o.optStr("created_at"),
    followed = o.optBoolean("followed"),
    followers = o.optInt("followers"),
    following = o.optInt("following"),
    likesReceived = o.optInt("likes_received"),
    checkedIn = o.optBoolean("checked_in"),
    exp = o.optInt("exp"),
    badgeCount = o.optInt("badge_count"),
    checkinStreak = o.optInt("checkin_streak"),
    progress = o.optJSONObject("progress")?.let { parseLevelProgress(it) },
)

/**
 * versionCode reads 0 when "version_code" is absent or not numeric.
 */
fun parseVersion(o: JSONObject): AppVersion = AppVersion(
    name = o.optStr("name"),
    version = o.optStr("version"),
    versionCode = o.optInt("version_code"),
    download = o.optStr("download"),
    desc = o.optStr("desc"),
    updateLog = o.optStr("update_log"),
)

/**
 * targetType and targetId are kept as raw values, and an absent target_id reads as 0.
 */
fun parseNotification(o: JSONObject): ApiNotification = ApiNotification(
    id = o.optInt("id"),
    type = o.optStr("type"),
    actor = o.optStr("actor"),
    actorAvatar = o.optStr("actor_avatar"),
    actorId = o.optInt("actor_id"),
    targetType = o.optStr("target_type"),
    targetId = o.optInt("target_id"),
    content = o.optStr("content"),
    read = o.optBoolean("read"),
    time = o.optStr("time"),
)

/**
 * A smaller user shape with no counters or follow state, parsed with the same key names as
 * parseUser.
 */
fun parseBriefUser(o: JSONObject): ApiBriefUser = ApiBriefUser(
    id = o.optInt("id"),
    uid = o.optStr("uid"),
    nickname = o.optStr("nickname"),
    username = o.optStr("username"),
    bio = o.optStr("bio"),
    avatar = o.optStr("avatar"),
    level = o.optInt("level"),
    verified = o.optBoolean("verified"),
)

/**
 * Copies the server's numbers as given, and percent is not recomputed from exp and levelNeed here.
 */
fun parseLevelProgress(o: JSONObject): ApiLevelProgress = ApiLevelProgress(
    level = o.optInt("level"),
    exp = o.optInt("exp"),
    levelExp = o.optInt("level_exp"),
    levelNeed = o.optInt("level_need"),
    nextExp = o.optInt("next_exp"),
    percent = o.optInt("percent"),
)

/**
 * done and claimed are read separately, so a task can be done but not yet claimed.
 */
fun parseTask(o: JSONObject): ApiTask = ApiTask(
    code = o.optStr("code"),
    title = o.optStr("title"),
    descr = o.optStr("descr"),
    target = o.optInt("target"),
    progress = o.optInt("progress"),
    done = o.optBoolean("done"),
    claimed = o.optBoolean("claimed"),
    rewardExp = o.optInt("reward_exp"),
    rewardCoins = o.optInt("reward_coins"),
    icon = o.optStr("icon"),
)

/**
 * rule and value are passed through unread, and owned defaults to false.
 */
fun parseBadge(o: JSONObject): ApiBadge = ApiBadge(
    code = o.optStr("code"),
    name = o.optStr("name"),
    descr = o.optStr("descr"),
    icon = o.optStr("icon"),
    owned = o.optBoolean("owned"),
    rule = o.optStr("rule"),
    value = o.optInt("value"),
)

/**
 * Uses positional arguments, so the order id, name, count must match ApiTag's constructor.
 */
fun parseTag(o: JSONObject): ApiTag = ApiTag(o.optInt("id"), o.optStr("name"), o.optInt("count"))

/** POST /posts/{id}/like's answer put on post [id] in this list: the server's count and flag replace the shown ones. */
fun List<ApiPost>.withLike(id: Int, answer: JSONObject): List<ApiPost> =
    map { if (it.id == id) it.copy(likes = answer.optInt("likes"), liked = answer.optBoolean("liked")) else it }
