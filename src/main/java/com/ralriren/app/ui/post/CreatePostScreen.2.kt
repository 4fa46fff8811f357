package com.ralriren.app.ui.post

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.components.AppIcons
import com.ralriren.app.ui.theme.LocalGlassStyle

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
    val borderColor = if (enabled) glass.accent.copy(alpha = 0.5f) else glass.cardBorder
    // Passing this source with a null indication makes the header clickable with no ripple, while
    // the border and accent colours show the on/off state.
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
        // Options, the multiple-choice toggle and the deadline appear only while the poll is
        // enabled.
        if (enabled) {
            Spacer(Modifier.height(10.dp))
            options.forEachIndexed { i, opt ->
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Option numbers are 1-based for display, while i stays the 0-based list index
                    // used for edits.
                    Text("${i + 1}", modifier = Modifier.width(18.dp),
                        color = glass.textSecondary, fontSize = 12.sp)
                    Box(modifier = Modifier.weight(1f)) {
                        // Each edit copies the list and replaces only index i, so the list passed
                        // in is never mutated; the caller owns the state and must feed the new
                        // list back in as options.
                        BasicTextField(value = opt, onValueChange = { onOptionsChange(options.toMutableList().also { list -> list[i] = it }) }, singleLine = true,
                            modifier = Modifier.fillMaxWidth().clip(innerShape).background(glass.cardBackground)
                                .border(1.dp, glass.cardBorder, innerShape).padding(horizontal = 12.dp, vertical = 10.dp),
                            textStyle = TextStyle(color = glass.textPrimary, fontSize = 14.sp),
                            decorationBox = { inner ->
                                Box {
                                    // The placeholder sits in the same Box beneath the input and
                                    // is drawn only while this option is empty.
                                    if (opt.isEmpty()) Text("选项 ${i + 1}",
                                        color = glass.textSecondary.copy(alpha = 0.6f), fontSize = 13.sp)
                                    inner()
                                }
                            })
                    }
                    // The remove button appears only above two options, so this editor can never
                    // shrink a poll below two choices.
                    if (options.size > 2) {
                        Spacer(Modifier.width(6.dp))
                        val removeInteraction = remember { MutableInteractionSource() }
                        Box(modifier = Modifier.size(26.dp).clip(CircleShape)
                            .clickable(interactionSource = removeInteraction, indication = null) {
                                // Removing by index shifts later options up, and their numbers and
                                // placeholders renumber on the next composition.
                                onOptionsChange(options.toMutableList().also { list -> list.removeAt(i) })
                            },
                            contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Close, "删除选项", modifier = Modifier.size(14.dp),
                                tint = glass.textSecondary)
                        }
                    }
                }
            }
            // The add control disappears once there are six options, matching the limit in its
            // label; a new option starts as an empty string and shows its placeholder.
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
                // The chip flips the current multiple flag and its label shows the mode in effect.
                OptionChip(if (multiple) "允许多选" else "单选", multiple) { onMultipleChange(!multiple) }
                Spacer(Modifier.weight(1f))
                Text("截止", color = glass.textSecondary, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                // A duration of 0 stands for the no-deadline choice. A durationDays value outside
                // 1, 3, 7 and 0 leaves no chip selected.
                listOf(1 to "1天", 3 to "3天", 7 to "7天", 0 to "不设").forEach { (days, label) ->
                    OptionChip(label, durationDays == days) { onDurationChange(days) }
                    Spacer(Modifier.width(6.dp))
                }
            }
        }
    }
}
