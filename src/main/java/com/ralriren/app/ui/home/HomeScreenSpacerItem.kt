package com.ralriren.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 首页列表里的 2dp 间隔条目。 */
internal val HomeScreenSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(2.dp)) }
