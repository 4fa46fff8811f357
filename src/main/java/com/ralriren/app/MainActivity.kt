/*
 * Reads the saved theme preference, resolves it against the system dark setting, and wraps the app
 * UI in RalrirenTheme behind PrivacyGate. The theme mode lives in Compose state seeded once from
 * SharedPreferences. When PrivacyGateContent reports a new mode, the state is updated first so the
 * UI recomposes, then the mode is persisted. One AppSession is kept for the composition and
 * restored in a one-time effect.
 */
package com.ralriren.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralriren.app.ui.api.AppSession
import com.ralriren.app.ui.legal.PrivacyGate
import com.ralriren.app.ui.theme.RalrirenTheme
import com.ralriren.app.ui.theme.ThemeMode

// 主题偏好持久化到 SharedPreferences，未保存或无法识别时跟随系统
private const val PREFS_NAME = "settings"
private const val KEY_THEME_MODE = "theme_mode"

private fun Context.readThemeMode(): ThemeMode {
    val raw = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(KEY_THEME_MODE, null)
    // Only an exact match against an enum name is accepted, so a null (never saved) or unknown
    // stored string falls back to FollowSystem.
    return ThemeMode.entries.find { it.name == raw } ?: ThemeMode.FollowSystem
}

/**
 * apply() writes in the background, so the caller must also update the in-memory state for the
 * change to show at once.
 */
private fun Context.writeThemeMode(mode: ThemeMode) {
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(KEY_THEME_MODE, mode.name).apply()
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val systemDark = isSystemInDarkTheme()
            // remember limits the preference read to the first composition, and later changes
            // arrive only through the callback below.
            var themeMode by remember { mutableStateOf(readThemeMode()) }
            val darkTheme = themeMode.resolveDark(systemDark)

            // remember keeps one AppSession across recompositions, and LaunchedEffect(Unit) runs
            // restore once for it instead of on every recomposition.
            val session = remember { AppSession(this) }
            LaunchedEffect(Unit) { session.restore() }

            RalrirenTheme(darkTheme = darkTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    PrivacyGate {
                        PrivacyGateContent(this, session, themeMode) { mode ->
                            themeMode = mode
                            writeThemeMode(mode)
                        }
                    }
                }
            }
        }
    }
}
