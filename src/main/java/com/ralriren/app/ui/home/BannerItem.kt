/*
 * Builds a lazy-list item lambda that shows BannerCarousel with the current banners.
 */
package com.ralriren.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralriren.app.ui.api.ApiBanner

internal fun bannerItem(banners: MutableState<List<ApiBanner>>): @Composable LazyItemScope.() -> Unit {
    // Reading banners.value inside the composable lambda lets state changes trigger recomposition.
    return { BannerCarousel(banners = banners.value) }
}
