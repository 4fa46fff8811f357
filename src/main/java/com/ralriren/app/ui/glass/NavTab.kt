/*
 * Three navigation tabs, each carrying the label it displays.
 */
package com.ralriren.app.ui.glass

enum class NavTab(val label: String) { Home("首页"), Topics("板块"), Profile("我的") }
