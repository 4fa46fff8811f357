/*
 * Lists three theme choices, each with a full label and a short label, and turns each one into a
 * dark or light flag.
 */
package com.ralriren.app.ui.theme

enum class ThemeMode(
    val label: String,
    val shortLabel: String,
) {
    FollowSystem(label = "跟随系统", shortLabel = "跟随系统"),
    Light(label = "浅色模式", shortLabel = "浅色"),
    Dark(label = "深色模式", shortLabel = "深色");

    /**
     * Only FollowSystem uses systemDark. For example, Light returns false even when systemDark is
     * true.
     */
    fun resolveDark(systemDark: Boolean): Boolean = when (this) {
        FollowSystem -> systemDark
        Light -> false
        Dark -> true
    }
}
