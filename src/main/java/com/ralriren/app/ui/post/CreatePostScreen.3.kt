package com.ralriren.app.ui.post

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralriren.app.ui.api.ApiTopic
import com.ralriren.app.ui.theme.LocalGlassStyle

@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val glass = LocalGlassStyle.current
    // The remembered source keeps one interaction source across recompositions of this chip.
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
    // The change goes to a copy, so the caller's list is never mutated and the new list reaches
    // state only through the callback.
    val next = choices.toMutableList()
    // Text longer than 40 characters is cut, not rejected; a 45-character paste keeps its first
    // 40. Length is counted in UTF-16 chars. The index must lie within the list, or the write
    // throws.
    next[index] = value.take(40)
    onChoicesChange(next)
}

private fun pollEditorRemoveOption(
    onChoicesChange: (List<String>) -> Unit,
    choices: List<String>,
    index: Int,
) {
    // An index outside the list matches nothing, so the callback gets an equal copy instead of an
    // error.
    onChoicesChange(choices.filterIndexed { itemIndex, _ -> itemIndex != index })
}

private fun pollEditorAddOption(
    onChoicesChange: (List<String>) -> Unit,
    choices: List<String>,
) {
    // The new option starts empty; this adds one with no upper limit on the number of options.
    onChoicesChange(choices + "")
}

private fun pollEditorInvertFlag(
    onChange: (Boolean) -> Unit,
    currentValue: Boolean,
) {
    // Only the negated value is reported; the caller's state stays unchanged until it handles the
    // callback.
    onChange(!currentValue)
}

private fun pollEditorSelectIndex(
    onChange: (Int) -> Unit,
    index: Int,
) {
    onChange(index)
}

private fun setStringState2(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun setStringState5(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun setStringState8(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun setIntState11(state: MutableIntState, value: Int) { state.intValue = value }

private fun setTopicsState14(state: androidx.compose.runtime.MutableState<List<ApiTopic>>, value: List<ApiTopic>) { state.value = value }

private fun setStringListState17(state: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setStringListState20(state: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setStringState23(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun setStringListState29(state: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setIntState35(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setStringState44(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
