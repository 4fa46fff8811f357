/*
 * Keeps the app's content behind a one-time privacy and terms consent, stored as a boolean in
 * SharedPreferences. PrivacyGate reads the flag once and always composes the wrapped content.
 * While consent is missing, it also lays a dialog over that content that cannot be dismissed. The
 * dialog swaps between PrivacyCard and AgreementCard through the showDoc state. AgreementCard and
 * AgreementScreen pick the text the same way: "privacy" selects the privacy policy and any other
 * value falls back to the terms.
 */
package com.ralriren.app.ui.legal

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralriren.app.ui.components.GlassTopBar
import com.ralriren.app.ui.theme.LocalGlassStyle

/**
 * Preference file name and key for the consent flag; renaming either makes every install ask
 * again, because the read defaults to false.
 */
private const val PREFS = "legal"
private const val KEY_AGREED = "privacy_agreed"

/** 首次启动的隐私与协议弹窗；同意后持久化。 */
@Composable
fun PrivacyGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember keeps one prefs instance across recompositions instead of fetching it on each pass.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // Read from storage only on first composition; after that, only onAgree changes it, setting
    // both the stored flag and this state to true.
    var agreed by remember { mutableStateOf(prefs.getBoolean(KEY_AGREED, false)) }
    // null shows the consent card; a non-null value replaces it with that document until onBack
    // resets it.
    var showDoc by remember { mutableStateOf<String?>(null) }   // "privacy" | "terms"

    // Once agreed, only the content is composed and no dialog is created.
    if (agreed) {
        content()
        return
    }
    // 未同意：先渲染正常内容，再弹不可关闭的同意层
    content()
    // Both dismiss options are off and onDismissRequest is empty, so the only ways out are the
    // agree and decline buttons.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        if (showDoc != null) {
            // The null check cannot smart-cast a delegated var, so !! is required here.
            AgreementCard(type = showDoc!!, onBack = { showDoc = null })
        } else {
            // onAgree saves with apply(), which writes in the background, then flips agreed so the
            // next recomposition drops the dialog; onDecline finishes only when the context is an
            // Activity, otherwise the tap does nothing.
            PrivacyCard(
                onAgree = { prefs.edit().putBoolean(KEY_AGREED, true).apply(); agreed = true },
                onDecline = { (context as? Activity)?.finish() },
                onOpenDoc = { showDoc = it }
            )
        }
    }
}

/**
 * Consent card: a summary of the data handled, two document links reported through onOpenDoc, and
 * agree and decline buttons.
 */
@Composable
private fun PrivacyCard(onAgree: () -> Unit, onDecline: () -> Unit, onOpenDoc: (String) -> Unit) {
    val style = LocalGlassStyle.current
    // clip comes before background so the fill stays inside the rounded corners; padding comes
    // last so the text sits inside the border.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(style.readingSurface)
            .border(1.dp, style.cardBorder, RoundedCornerShape(18.dp))
            .padding(20.dp)
    ) {
        Text("隐私政策与用户协议", color = style.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            "欢迎使用听澜里。为了让你正常使用社区功能，我们需要在你同意后处理以下信息：",
            color = style.textSecondary, fontSize = 13.sp, lineHeight = 21.sp
        )
        Spacer(Modifier.height(10.dp))
        // Each entry is drawn as its own bullet line.
        listOf(
            "账号信息：昵称、头像、简介，用于展示你的主页",
            "内容信息：你发布的帖子、评论与图片",
            "设备与日志：用于排查崩溃与保障账号安全"
        ).forEach {
            Text("· $it", color = style.textSecondary, fontSize = 12.5.sp, lineHeight = 20.sp)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "我们不会出售你的个人信息。你可以随时在「设置」中退出登录，或联系我们删除账号与内容。",
            color = style.textSecondary, fontSize = 12.5.sp, lineHeight = 20.sp
        )
        Spacer(Modifier.height(14.dp))
        Row {
            // indication = null turns off the ripple, and each clickable remembers its own
            // interaction source.
            Text(
                "《用户协议》", color = style.accent, fontSize = 12.5.sp,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onOpenDoc("terms") }
            )
            Spacer(Modifier.padding(horizontal = 5.dp))
            // "privacy" is the only key matched by name downstream; "terms" works because it is
            // the fallback.
            Text(
                "《隐私政策》", color = style.accent, fontSize = 12.5.sp,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onOpenDoc("privacy") }
            )
        }
        Spacer(Modifier.height(18.dp))
        // Primary agree button filled with the accent colour; clipping first rounds the fill to
        // 13dp.
        Box(
            Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(13.dp))
                .background(style.accent)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onAgree
                ),
            contentAlignment = Alignment.Center
        ) {
            Text("同意并继续", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        // Decline button has no fill, so only its text shows.
        Box(
            Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(13.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDecline
                ),
            contentAlignment = Alignment.Center
        ) {
            Text("不同意并退出", color = style.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Document view inside the consent dialog; any type other than "privacy" shows the terms.
 */
@Composable
private fun AgreementCard(type: String, onBack: () -> Unit) {
    val style = LocalGlassStyle.current
    val text = if (type == "privacy") PRIVACY_TEXT else TERMS_TEXT
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(style.readingSurface)
            .border(1.dp, style.cardBorder, RoundedCornerShape(18.dp))
            .padding(20.dp)
    ) {
        Text(if (type == "privacy") "隐私政策" else "用户协议",
            color = style.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // A fixed 420dp height with its own scroll state lets long text scroll inside the dialog
        // instead of stretching it off screen.
        Column(Modifier.height(420.dp).verticalScroll(rememberScrollState())) {
            Text(text, color = style.textPrimary.copy(alpha = 0.86f), fontSize = 13.sp, lineHeight = 22.sp)
        }
        Spacer(Modifier.height(14.dp))
        // onBack clears showDoc, which brings PrivacyCard back.
        Box(
            Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(12.dp))
                .background(style.cardBackground)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBack
                ),
            contentAlignment = Alignment.Center
        ) { Text("返回", color = style.textPrimary, fontSize = 14.sp) }
    }
}

/** 全页版协议文本。 */
@Composable
fun AgreementScreen(type: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Full-page version reached outside the gate; it uses the same type rule as AgreementCard.
    val style = LocalGlassStyle.current
    val title = if (type == "privacy") "隐私政策" else "用户协议"
    val text = if (type == "privacy") PRIVACY_TEXT else TERMS_TEXT
    Column(modifier.fillMaxSize()) {
        GlassTopBar(title, onBack)
        // verticalScroll comes before padding, so the padding scrolls along with the text rather
        // than staying fixed.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 16.dp)
        ) {
            Text(text, color = style.textPrimary.copy(alpha = 0.88f), fontSize = 13.5.sp, lineHeight = 23.sp)
            // Extra space at the end so the last lines can scroll clear of the bottom edge.
            Spacer(Modifier.height(40.dp))
        }
    }
}

// —— 文本常量 ——
private val PRIVACY_TEXT = """
听澜里隐私政策（V1.0）

一、我们收集哪些信息
1. 账号信息：注册时你提供的账号、昵称，以及你自愿填写的头像、简介、性别。
2. 内容信息：你发布的帖子、评论、上传的图片。
3. 使用信息：浏览、点赞、收藏、关注等行为记录，用于向你展示内容和统计。
4. 设备与日志：设备型号、系统版本、崩溃日志，用于修复问题与保障安全。

二、我们如何使用这些信息
1. 提供社区基本功能：发布、浏览、评论、互动。
2. 保证内容安全：配合审核与处理举报。
3. 改进产品：统计功能使用情况，优化体验。

三、我们如何共享
除以下情形外，不会向第三方提供你的个人信息：
1. 你主动分享内容到其他平台。
2. 法律法规要求或司法、行政机关依法要求。
3. 为保护用户或公众的人身财产安全所必需。

四、我们如何保护
1. 密码仅以不可逆加密形式存储，任何人（包括管理员）都无法查看明文。
2. 通信全程使用 HTTPS 加密。
3. 严格控制后台访问权限，并记录管理操作日志。

五、你的权利
1. 你可以随时修改昵称、头像、简介。
2. 你可以退出登录，或联系我们删除账号及相关内容。
3. 你可以撤回同意：卸载应用并联系我们删除数据。

六、未成年人
本产品面向开发者与成年用户。若你是未满 14 周岁的未成年人，请在监护人陪同下阅读本政策并使用。

七、联系我们
如对本政策有疑问，可通过应用内「设置 - 关于」中的联系方式与我们联系。

本政策自你同意之日起生效。
""".trimIndent()

/**
 * trimIndent, here and on the privacy text, removes the shared leading indentation and the blank
 * first and last lines of the raw string.
 */
private val TERMS_TEXT = """
听澜里用户协议（V1.0）

一、服务内容
听澜里是一个面向开发者的技术社区，提供内容发布、浏览、评论与互动服务。

二、账号
1. 你应妥善保管账号与密码，因保管不善造成的损失由你自行承担。
2. 账号仅限本人使用，不得出借、转让或售卖。
3. 如发现账号被盗用，请立即联系我们。

三、内容规范
你发布的内容不得包含：
1. 违反法律法规的内容；
2. 色情、暴力、恐怖或教唆犯罪的内容；
3. 侮辱、诽谤、人身攻击或侵犯他人隐私的内容；
4. 垃圾广告、恶意刷屏、诈骗信息；
5. 侵犯他人知识产权的内容。

四、内容审核与处理
1. 你发布的帖子需经审核后展示。
2. 对违规内容，我们可视情节采取删除、屏蔽、限制功能、封禁账号等措施。
3. 你对处理结果有异议的，可通过应用内反馈申诉。

五、知识产权
1. 你发布的内容，著作权归你所有；你授予我们在本平台内展示、存储、分发的非独占许可。
2. 平台的界面、图标、代码等归平台所有。

六、免责
1. 用户发布的内容仅代表其个人观点，不代表平台立场。
2. 因不可抗力、网络故障导致的服务中断，我们将尽力恢复但不承担赔偿责任。

七、协议变更
我们可能更新本协议，更新后会在应用内提示。继续使用即视为接受更新后的协议。

本协议自你同意之日起生效。
""".trimIndent()
