package com.ralriren.app.ui.navigation

import androidx.compose.runtime.mutableStateListOf

/**
 * 手写的 destination 栈导航。
 *
 * [stack] 底部是一个顶层 tab 页，其上是 push 进来的页面；它是 Compose snapshot state，
 * 读 [current] 的地方会随栈变化重组。
 */
class AppNavState {
    /**
     * Starts with Home. back never pops the last entry, and selectTab adds right after clearing.
     * So through these methods the stack keeps at least one entry, and last() in current does not
     * throw on an empty list.
     */
    private val stack = mutableStateListOf<Screen>(Screen.Home)

    val current: Screen get() = stack.last()

    /** 当前栈顶是否为顶层 tab 页（Home / Topics / Profile）。 */
    fun isTopLevel(): Boolean {
        return current is Screen.Home || current is Screen.Topics || current is Screen.Profile
    }

    /** 切 tab：清空整个栈，落到目标顶层页；非 tab 的 Screen 忽略。 */
    fun selectTab(screen: Screen) {
        if (screen is Screen.Home || screen is Screen.Topics || screen is Screen.Profile) {
            stack.clear()
            stack.add(screen)
        }
    }

    /** push 一个页面，不做去重。 */
    fun navigate(screen: Screen) {
        stack.add(screen)
    }

    /** 换掉当前栈顶条目（不增不减）；栈为空时直接加入。 */
    fun replaceTop(screen: Screen) {
        if (stack.isEmpty()) stack.add(screen) else stack[stack.lastIndex] = screen
    }

    /**
     * 返回键：栈中不止一个条目时出栈并返回 true；只剩底部条目时返回 false，交给调用方处理。
     */
    fun back(): Boolean {
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            return true
        }
        return false
    }
}
