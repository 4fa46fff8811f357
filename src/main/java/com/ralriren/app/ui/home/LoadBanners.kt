/*
 * Fetches the /banners array, turning any thrown exception into a failed Result.
 */
package com.ralriren.app.ui.home

import com.ralriren.app.ui.api.ApiClient
import org.json.JSONArray

internal suspend fun loadBanners(): Result<JSONArray> = runCatching { ApiClient.getArray("/banners") }
