package com.ralriren.app.ui.post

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.theme.LocalGlassStyle

/**
 * Stateless: the caller owns the tag list and the input text and applies every add, remove and
 * edit through the callbacks.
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
            // Shows the count against 5 but enforces nothing here; both add paths call onAdd
            // without checking the limit.
            Text("${tags.size}/5", color = style.textSecondary.copy(alpha = 0.6f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(6.dp))
        // The chip row and its spacer are skipped when there are no tags, so no empty gap sits
        // above the field.
        if (tags.isNotEmpty()) {
            // Chips stay on one line and scroll sideways instead of wrapping.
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
                        // The leading # is added for display only, so it is not part of the string
                        // passed to onRemove.
                        Text("#$t", color = style.accent, fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        // The remove target is 16dp with no ripple; each chip remembers its own
                        // interaction source.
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
                    // The weight lets the field take the remaining width so the add button stays
                    // at the end of the row.
                    Box(Modifier.weight(1f)) {
                        // The placeholder shows only while input is empty; inner() is still drawn
                        // so the cursor and typed text appear in the same box.
                        if (input.isEmpty()) Text("输入话题后回车添加，如 Compose", color = style.textSecondary.copy(alpha = 0.7f), fontSize = 13.sp)
                        inner()
                    }
                    // The button hides for blank or whitespace-only input, but the keyboard Done
                    // action still calls onAdd with any text, so onAdd must reject blank input
                    // itself.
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
