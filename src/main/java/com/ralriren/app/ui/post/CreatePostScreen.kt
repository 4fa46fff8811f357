/*
 * Builds the screen for writing a new post or editing an existing one. It shows a top bar with a
 * publish action above a scrolling form with title, body, link, one section, up to five tags, up
 * to nine uploaded images and an optional poll. CreatePostScreen owns all form values as
 * remembered Compose states. TagEditor and PollEditor get only plain values and callbacks, and
 * small set/read helpers wrap each state access. For a new post, DraftStore supplies the title,
 * body and tags on first composition, and a launched effect writes them back whenever they change.
 * For an edit, another effect fills the states from PostStore or the server, but only after the
 * section list has loaded, because the post's section is matched by name. Image picks go through
 * onImagePicked, which starts an upload coroutine in the screen's scope, and the PublishButton
 * object in the top bar handles publishing.
 */
package com.ralriren.app.ui.post

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiClient
import com.ralriren.app.ui.api.ApiTopic
import com.ralriren.app.ui.api.PostImage
import com.ralriren.app.ui.api.PostStore
import com.ralriren.app.ui.api.parsePost
import com.ralriren.app.ui.api.parseTopic
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.theme.LocalGlassStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 发帖 / 编辑帖子。editPostId 为 0 时新建：标题、正文和话题随改随存为草稿，再次打开时恢复；
 * 否则载入那条帖子预填各项（不读写草稿），保存即修改原帖。发布或保存成功后以帖子 id 回调 onPublished。
 */
@Composable
fun CreatePostScreen(
    editPostId: Int,
    onBack: () -> Unit,
    onPublished: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // style supplies every color on this screen. scope lives only while this composable stays in
    // composition, so coroutines launched from it are cancelled when the screen leaves.
    val style = LocalGlassStyle.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only zero means a new post; any other id, negative included, is treated as an edit.
    val isEdit = editPostId != 0
    // The draft is read once, on first composition, and only for a new post.
    val draft = remember { if (isEdit) null else DraftStore.load(context) }
    // JSONObject.optString returns an empty string for a missing key, so the empty fallback only
    // matters when there is no draft at all.
    val title = remember { mutableStateOf(draft?.optString("title") ?: "") }
    val content = remember { mutableStateOf(draft?.optString("content") ?: "") }
    val link = remember { mutableStateOf("") }
    // Zero means no section is selected; the chip row and the edit loader both use 0 for that.
    val topicId = remember { mutableIntStateOf(0) }
    val topics = remember { mutableStateOf<List<ApiTopic>>(emptyList()) }
    val images = remember { mutableStateOf<List<String>>(emptyList()) }
    // Tags are stored in the draft as one comma-joined string. For example, "a,,b" splits into
    // ["a","","b"], and the blank entry is dropped, giving ["a","b"].
    val tags = remember { mutableStateOf(draft?.optString("tags")?.split(",")?.filter { it.isNotBlank() } ?: emptyList()) }
    val tagInput = remember { mutableStateOf("") }
    // A poll starts with two empty options, the fewest PollEditor lets the user keep, and a
    // three-day deadline. These values stay in place while the poll is switched off.
    val pollOptions = remember { mutableStateOf(listOf("", "")) }
    val pollOn = remember { mutableStateOf(false) }
    val pollDays = remember { mutableIntStateOf(3) }
    val pollMultiple = remember { mutableStateOf(false) }
    // While true, the add-image cell ignores taps and shows a progress label instead of the camera
    // icon; onImagePicked sets it.
    val uploading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // busy is handed to PublishButton and reset to false by clearDraftFields.
    val busy = remember { mutableStateOf(false) }

    // 板块列表；编辑时再载入原帖（先查 PostStore，没有再请求）预填，板块按名字对回 id
    LaunchedEffect(editPostId) {
        // Runs again whenever editPostId changes. A failed section request is swallowed: the list
        // stays empty and no error is shown.
        runCatching { ApiClient.getArray("/topics") }
            .onSuccess { a -> setTopics(topics, List(a.length()) { parseTopic(a.getJSONObject(it)) }) }
        // A new post needs only the section list, so the edit fill below is skipped.
        if (!isEdit) return@LaunchedEffect
        // A post already held in PostStore is used without a request. Otherwise it is fetched; on
        // failure its message, or the fallback text when the message is null, goes into error and
        // the fill stops.
        val p = PostStore.get(editPostId)
            ?: runCatching { parsePost(ApiClient.getObject("/posts/$editPostId")) }
                .onFailure { error.value = it.message ?: "加载失败" }.getOrNull()
            ?: return@LaunchedEffect
        setTitle(title, p.title)
        setContent(content, p.content)
        setLink(link, p.link)
        // The post names its section by text, so the id is found by matching names in the list
        // loaded above; this is why the section request must run first. If no name matches or the
        // list is empty, topicId becomes 0 and no section is selected.
        setTopicId(topicId, readTopics(topics).firstOrNull { it.name == p.topic }?.id ?: 0)
        setImages(images, p.images)
        setTags(tags, p.tags)
        // Only a post with a poll turns the poll editor on, replacing the two default options with
        // the poll's option texts and copying its multiple-choice flag.
        p.poll?.let { poll ->
            writePollOn(pollOn, true)
            setPollOptions(pollOptions, poll.options.map { it.text })
            writePollMultiple(pollMultiple, poll.multiple)
        }
    }
    // 新帖的草稿：标题、正文、话题一变就存；三项都空时删掉草稿
    LaunchedEffect(title.value, content.value, tags.value) {
        // The effect also fires on first composition and on every keystroke while editing, so this
        // guard keeps edits out of the draft.
        if (isEdit) return@LaunchedEffect
        // Tags count as empty only when the list is empty, while title and body count as empty
        // when blank. For example, a title of "  " with no body and no tags deletes the draft
        // instead of saving it.
        if (title.value.isBlank() && content.value.isBlank() && tags.value.isEmpty()) DraftStore.clear(context)
        else DraftStore.save(context, JSONObject().put("title", title.value).put("content", content.value)
            .put("tags", tags.value.joinToString(",")))
    }

    // GetContent hands back a null Uri when the picker is dismissed; onImagePicked returns early
    // in that case.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        onImagePicked(scope, images, error, uploading, context, uri)
    }
    // Every form state holder is handed to PublishButton, which reads them when publishing. Its
    // Content composable is drawn in the top bar's trailing slot below.
    val publish = PublishButton(
        style, scope, isEdit, context, onPublished, editPostId, busy, uploading, pollOn, content, error,
        pollOptions, title, link, topicId, images, tags, pollMultiple, pollDays,
    )

    Column(modifier.fillMaxSize()) {
        GlassTopBar(if (isEdit) "编辑帖子" else "发帖", onBack, trailing = { with(publish) { Content() } })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Title and link are single-line fields; the body uses a 180dp height instead of
            // PostInput's 48dp default.
            PostInput(readTitle(title), "标题（选填）", { setTitle(title, it) }, single = true)
            PostInput(readContent(content), "说说你的想法…", { setContent(content, it) }, height = 180)
            PostInput(readLink(link), "附上链接（选填）", { setLink(link, it) }, single = true)

            // 板块：再点一次已选的板块即取消
            Column {
                Text("板块", color = style.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Example: with section 4 selected, tapping its chip sets topicId to 0, and
                    // tapping section 7 instead sets it to 7.
                    readTopics(topics).forEach { t ->
                        val selected = readTopicId(topicId) == t.id
                        TopicChip(t.name, selected) { setTopicId(topicId, if (selected) 0 else t.id) }
                    }
                }
            }

            // Blank input is refused, and a sixth tag is refused with a message.
            TagEditor(
                tags = readTags(tags),
                input = tagInput.value,
                onValueChange = { setTagInput(tagInput, it) },
                onAdd = {
                    val t = tagInput.value.trim()
                    when {
                        t.isEmpty() -> Unit
                        // The limit is checked before appending, so a sixth attempt leaves the
                        // list at five, sets the message, and keeps the typed text in the field.
                        readTags(tags).size >= 5 -> error.value = "最多 5 个话题"
                        else -> {
                            // Duplicates are not checked, so the same tag can be added twice;
                            // removeTag then drops only the first copy per tap.
                            setTags(tags, readTags(tags) + t)
                            // The input is cleared only after a successful add.
                            setTagInput(tagInput, "")
                        }
                    }
                },
                onRemove = { removeTag(it, tags) },
            )

            // 图片：已传的缩略图（可移除）+ 添加格；上传中不再开新的选图
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Removal uses list minus, which drops only the first equal URL, so two entries
                // with the same URL need two taps.
                readImages(images).forEach { url ->
                    Box(Modifier.size(76.dp)) {
                        PostImage(url, Modifier.fillMaxSize(), RoundedCornerShape(10.dp))
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(4.dp)
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.5f))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { setImages(images, readImages(images) - url) },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Close, "移除图片", Modifier.size(11.dp), tint = Color.White)
                        }
                    }
                }
                // The add cell stays visible even at nine images; the nine-image limit is checked
                // in onImagePicked after the user has picked.
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(style.cardBackground)
                        .border(1.dp, style.cardBorder, RoundedCornerShape(10.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { if (!readUploading(uploading)) pickImage.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    if (readUploading(uploading)) Text("上传中…", color = style.textSecondary, fontSize = 11.sp)
                    else Icon(AppIcons.camera, "添加图片", Modifier.size(22.dp), tint = style.textSecondary)
                }
            }

            // The poll values live in this screen's states; PollEditor only renders them and
            // reports edits through these callbacks.
            PollEditor(
                enabled = readPollOn(pollOn),
                onToggle = { pollEditorInvertFlag({ writePollOn(pollOn, it) }, readPollOn(pollOn)) },
                options = readPollOptions(pollOptions),
                onOptionsChange = { setPollOptions(pollOptions, it) },
                multiple = readPollMultiple(pollMultiple),
                onMultipleChange = { writePollMultiple(pollMultiple, it) },
                durationDays = readPollDays(pollDays),
                onDurationChange = { pollEditorSelectDuration({ d -> setPollDays(pollDays, d) }, it) },
            )

            // error holds the latest message from loading, the tag limit or image picks. It stays
            // shown until something replaces or clears it, as onImagePicked does when an upload
            // starts.
            readError(error)?.let { Text(it, color = style.likeColor, fontSize = 13.sp) }

            // Clearing the draft is offered only for a new post, since edits never write a draft.
            if (!isEdit) {
                Text(
                    "清空草稿",
                    color = style.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { clearDraftFields(context, title, content, tagInput, tags, busy) }
                )
            }
        }
    }
}

/**
 * Shows the current tags as removable chips with a count out of five, plus a single-line field.
 * The keyboard Done action and the inline add button both call onAdd, so every check on new tags
 * lives in the caller's onAdd.
 */
@Composable
private fun TagEditor(
    tags: List<String>,
    input: String,
    onValueChange: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit
) {
    val style = LocalGlassStyle.current
    // 已选话题 Chips + 行内输入框（回车即加）
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("话题", color = style.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            // The counter only displays size/5; nothing here enforces the limit.
            Text("${tags.size}/5", color = style.textSecondary.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        // With no tags, the chip row and its spacer are skipped entirely.
        if (tags.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                tags.forEach { t ->
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(style.accent.copy(alpha = 0.16f))
                            .border(1.dp, style.accent.copy(alpha = 0.5f), CircleShape)
                            .padding(start = 12.dp, end = 8.dp, top = 5.dp, bottom = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("#$t", color = style.accent, fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        // Each chip's close target reports the tag text, not its position, so the
                        // caller decides which equal entry is removed.
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .clip(CircleShape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) { onRemove(t) },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "移除话题",
                                modifier = Modifier.size(11.dp),
                                tint = style.accent
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Done on the keyboard calls onAdd even for blank input; the caller's onAdd ignores that
        // case.
        BasicTextField(
            value = input,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = style.textPrimary, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onAdd() }),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(style.cardBackground)
                .border(1.dp, style.cardBorder, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 11.dp),
            decorationBox = { inner ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // The hint shows only while the input is empty. A spaces-only input hides
                        // the hint, and the add button below stays hidden too.
                        if (input.isEmpty()) Text("输入话题后回车添加，如 Compose", color = style.textSecondary.copy(alpha = 0.7f), fontSize = 13.sp)
                        inner()
                    }
                    // The add button appears only for non-blank input and runs the same onAdd as
                    // the keyboard action.
                    if (input.isNotBlank()) {
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(style.accent)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onAdd
                                )
                                .padding(horizontal = 10.dp, vertical = 3.dp)
                        ) {
                            Text("添加", color = Color.White, fontSize = 11.sp)
                        }
                    }
                }
            }
        )
    }
}

/**
 * Renders the poll editor. A header row toggles the poll through onToggle. When the poll is
 * enabled, the editor also shows numbered option fields, add and remove controls, a single or
 * multiple choice chip and a deadline picker. Every edit builds a new list or value and passes it
 * back through the matching callback, so the caller's state is the only copy.
 */
@Composable
private fun PollEditor(
    enabled: Boolean, onToggle: () -> Unit,
    options: List<String>, onOptionsChange: (List<String>) -> Unit,
    multiple: Boolean, onMultipleChange: (Boolean) -> Unit,
    durationDays: Int, onDurationChange: (Int) -> Unit,
) {
    val glass = LocalGlassStyle.current
    val outerShape = RoundedCornerShape(12.dp)
    val innerShape = RoundedCornerShape(10.dp)
    // The accent border marks the header while the poll is on.
    val borderColor = if (enabled) glass.accent.copy(alpha = 0.5f) else glass.cardBorder
    val interaction = remember { MutableInteractionSource() }
    Column {
        // Header row toggles the poll on and off
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(outerShape)
                .background(glass.cardBackground)
                .border(1.dp, borderColor, outerShape)
                .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.chart, null, modifier = Modifier.size(17.dp),
                tint = if (enabled) glass.accent else glass.textSecondary)
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("添加投票", color = if (enabled) glass.accent else glass.textPrimary,
                    fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(if (enabled) "选择一个问题让大家投票" else "让大家用选项回答",
                    color = glass.textSecondary, fontSize = 11.sp)
            }
            Box(modifier = Modifier.size(22.dp).clip(CircleShape).background(
                if (enabled) glass.accent else glass.textSecondary.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center) {
                Icon(if (enabled) AppIcons.check else Icons.Filled.Add, null,
                    modifier = Modifier.size(13.dp), tint = Color.White)
            }
        }
        // Option rows and settings are composed only when enabled; switching off hides them
        // without clearing the caller's values.
        if (enabled) {
            Spacer(Modifier.height(10.dp))
            options.forEachIndexed { i, opt ->
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("${i + 1}", modifier = Modifier.width(18.dp),
                        color = glass.textSecondary, fontSize = 12.sp)
                    Box(modifier = Modifier.weight(1f)) {
                        // Editing copies the list and replaces position i, so other options keep
                        // their text. For example, ["a","b"] with field 1 typed to "bc" yields
                        // ["a","bc"]. No length cap is applied on this path.
                        BasicTextField(value = opt, onValueChange = { onOptionsChange(options.toMutableList().also { list -> list[i] = it }) }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().clip(innerShape).background(glass.cardBackground)
                                .border(1.dp, glass.cardBorder, innerShape).padding(horizontal = 12.dp, vertical = 10.dp),
                            textStyle = TextStyle(color = glass.textPrimary, fontSize = 14.sp),
                            decorationBox = { inner ->
                                Box {
                                    if (opt.isEmpty()) Text("选项 ${i + 1}",
                                        color = glass.textSecondary.copy(alpha = 0.6f), fontSize = 13.sp)
                                    inner()
                                }
                            })
                    }
                    // The remove button shows only when more than two options exist, so this
                    // editor never lets the list drop below two.
                    if (options.size > 2) {
                        Spacer(Modifier.width(6.dp))
                        val removeInteraction = remember { MutableInteractionSource() }
                        Box(modifier = Modifier.size(26.dp).clip(CircleShape)
                            .clickable(interactionSource = removeInteraction, indication = null) {
                                // removeAt(i) removes by position, so options with equal text are
                                // each removed separately.
                                onOptionsChange(options.toMutableList().also { list -> list.removeAt(i) })
                            },
                            contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Close, "删除选项", modifier = Modifier.size(14.dp),
                                tint = glass.textSecondary)
                        }
                    }
                }
            }
            // The add row disappears at six options, which caps the list at six. Each new option
            // starts empty.
            if (options.size < 6) {
                val addInteraction = remember { MutableInteractionSource() }
                Box(modifier = Modifier.fillMaxWidth().clip(innerShape)
                    .border(1.dp, glass.cardBorder, innerShape)
                    .clickable(interactionSource = addInteraction, indication = null) { onOptionsChange(options + "") }
                    .padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
                    Text("+ 添加选项（最多 6 个）", color = glass.textSecondary, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("多选", color = glass.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                // Tapping the chip flips the multiple flag, and its label names the current mode.
                OptionChip(if (multiple) "允许多选" else "单选", multiple) { onMultipleChange(!multiple) }
                Spacer(Modifier.weight(1f))
                Text("截止", color = glass.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                // Deadlines are given in days, and 0 is the choice labelled as no deadline. Any
                // other durationDays value leaves no chip selected.
                listOf(1 to "1天", 3 to "3天", 7 to "7天", 0 to "不设").forEach { (days, label) ->
                    OptionChip(label, durationDays == days) { onDurationChange(days) }
                    Spacer(Modifier.width(6.dp))
                }
            }
        }
    }
}

/**
 * A small pill with accent styling when selected, used for both the multiple-choice flag and the
 * deadline choices; taps show no ripple because indication is null.
 */
@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val glass = LocalGlassStyle.current
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        Modifier
            .clip(CircleShape)
            .background(if (selected) glass.accent.copy(alpha = 0.18f) else Color.Transparent)
            .border(1.dp, if (selected) glass.accent else glass.cardBorder, CircleShape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = if (selected) glass.accent else glass.textSecondary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

// Poll option text is capped at 40 characters.
private fun pollEditorSetOption(
    onChoicesChange: (List<String>) -> Unit,
    choices: List<String>,
    index: Int,
    value: String,
) {
    // The list is copied before editing, so the caller's list is never changed. The index must lie
    // within choices, or the assignment throws. Example: a 45-character value is stored as its
    // first 40 characters.
    val next = choices.toMutableList()
    next[index] = value.take(40)
    onChoicesChange(next)
}

private fun pollEditorRemoveOption(
    onChoicesChange: (List<String>) -> Unit,
    choices: List<String>,
    index: Int,
) {
    // Filtering by index removes exactly one position. An index outside the list keeps every
    // entry, so the caller receives an equal copy.
    onChoicesChange(choices.filterIndexed { itemIndex, _ -> itemIndex != index })
}

private fun pollEditorAddOption(
    onChoicesChange: (List<String>) -> Unit,
    choices: List<String>,
) {
    // Appends one empty option and does no size check of its own.
    onChoicesChange(choices + "")
}

private fun pollEditorInvertFlag(
    onChange: (Boolean) -> Unit,
    currentValue: Boolean,
) {
    // Passes the negation of currentValue, so the result depends on the value read when the
    // callback runs.
    onChange(!currentValue)
}

private fun pollEditorSelectDuration(
    onChange: (Int) -> Unit,
    days: Int,
) {
    // Forwards days unchanged; any range check is left to the caller.
    onChange(days)
}

/**
 * Each set, read and write helper below only assigns or returns the given state's value. Assigning
 * a Compose state makes every composable that read it recompose.
 */
private fun setTitle(state: MutableState<String>, value: String) { state.value = value }

private fun setContent(state: MutableState<String>, value: String) { state.value = value }

private fun setLink(state: MutableState<String>, value: String) { state.value = value }

private fun setTopicId(state: MutableIntState, value: Int) { state.intValue = value }

private fun setTopics(state: MutableState<List<ApiTopic>>, value: List<ApiTopic>) { state.value = value }

private fun setImages(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setTags(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setTagInput(state: MutableState<String>, value: String) { state.value = value }

private fun setPollOptions(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setPollDays(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * The same plain assignment, visible to the whole module rather than only this file.
 */
internal fun setStringState44(state: MutableState<String>, value: String) { state.value = value }

private fun readTitle(state: MutableState<String>): String = state.value

private fun readContent(state: MutableState<String>): String = state.value

private fun readLink(state: MutableState<String>): String = state.value

private fun readTopicId(state: MutableIntState): Int = state.intValue

private fun readTopics(state: MutableState<List<ApiTopic>>): List<ApiTopic> = state.value

private fun readImages(state: MutableState<List<String>>): List<String> = state.value

private fun readTags(state: MutableState<List<String>>): List<String> = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readPollOn(state: MutableState<Boolean>): Boolean = state.value

private fun writePollOn(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readPollOptions(state: MutableState<List<String>>): List<String> = state.value

private fun readPollMultiple(state: MutableState<Boolean>): Boolean = state.value

private fun writePollMultiple(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readPollDays(state: MutableIntState): Int = state.intValue

private fun readUploading(state: MutableState<Boolean>): Boolean = state.value

private fun writeUploading(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, x: Boolean) { state.value = x }

private fun readString5(state: MutableState<String?>): String? = state.value

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, x: Boolean) { state.value = x }

/**
 * Handles a picker result. A cancelled pick is ignored, and a tenth image is refused with a
 * message. Otherwise the uploading flag is set and the URI is handed to uploadPickedImage in a
 * coroutine of the screen's scope.
 */
private fun onImagePicked(
    scope: CoroutineScope,
    imagesState: MutableState<List<String>>,
    errorState: MutableState<String?>,
    uploadingState: MutableState<Boolean>,
    context: Context,
    uri: Uri?
) {
    if (uri == null) return
    // The count is checked before any upload: with nine images already attached, the pick is
    // rejected and nothing is uploaded.
    if (imagesState.value.size >= 9) {
        errorState.value = "最多 9 张图"
        return
    }
    // The uploading flag is set and the old error is cleared on the caller's side, before the
    // coroutine runs. This way the UI shows progress at once.
    uploadingState.value = true
    errorState.value = null
    // The coroutine belongs to the screen's scope, so leaving the screen cancels it.
    scope.launch { uploadPickedImage(context, uri, uploadingState, imagesState, errorState) }
}

/**
 * Clears the title, body, tag input and tags, and then the stored draft. The busy flag is reset
 * only after both are cleared.
 */
private fun clearDraftFields(context: Context, titleState: MutableState<String>, bodyState: MutableState<String>, tagInputState: MutableState<String>, tagsState: MutableState<List<String>>, busyState: MutableState<Boolean>) {
    // Clearing these states also re-runs the draft effect, which finds title, body and tags empty
    // and calls DraftStore.clear again. Link, section, images and poll are left as they are.
    titleState.value = ""
    bodyState.value = ""
    // tagInput is not part of the draft, but it is emptied so that a half-typed tag does not
    // survive the reset.
    tagInputState.value = ""
    tagsState.value = emptyList()
    DraftStore.clear(context)
    busyState.value = false
}

/**
 * List minus removes only the first equal entry. If the tag is absent, the list is unchanged.
 */
private fun removeTag(tag: String, tagsState: MutableState<List<String>>) { tagsState.value = tagsState.value - tag }

// ──────────────────────────────────────────────────────────────────────────
// 共用组件
// ──────────────────────────────────────────────────────────────────────────

@Composable
private fun TopicChip(topic: String, selected: Boolean, onClick: () -> Unit) {
    // A selected section gets the accent fill, border and bold text, and taps show no ripple.
    val style = LocalGlassStyle.current
    val shape = CircleShape
    Box(
        modifier = Modifier
            .clip(shape)
            .background(if (selected) style.accent.copy(alpha = 0.18f) else style.cardBackground)
            .border(1.dp, if (selected) style.accent else style.cardBorder, shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(
            topic,
            color = if (selected) style.accent else style.textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/**
 * A bordered text field with a fixed height in dp, 48 by default, and a placeholder. single is
 * passed as singleLine, so it decides whether line breaks are accepted.
 */
@Composable
private fun PostInput(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    single: Boolean = false,
    height: Int = 48
) {
    val style = LocalGlassStyle.current
    val shape = RoundedCornerShape(12.dp)
    // A 23sp line height with 15sp text sets the line spacing of the multi-line body field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(color = style.textPrimary, fontSize = 15.sp, lineHeight = 23.sp),
        singleLine = single,
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(shape)
            .background(style.cardBackground)
            .border(1.dp, style.cardBorder, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        decorationBox = { inner: @Composable () -> Unit ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder takes the place of the inner field while the value is empty
                if (value.isEmpty()) Text(placeholder, color = style.textSecondary.copy(alpha = 0.7f), fontSize = 14.sp)
                else inner()
            }
        }
    )
}
