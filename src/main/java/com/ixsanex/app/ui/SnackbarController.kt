package com.ixsanex.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 全局消息控制器。供 ViewModel/非 Composable 代码从任意位置提示用户。
 *
 * 用法：
 *   SnackbarController.show("登录成功")
 *
 * 由 [GlobalSnackbarHost] 或 [rememberGlobalSnackbarHostState] 收集并弹出。
 */
object SnackbarController {
    /**
     * StateFlow skips a value equal to its current one, so the sequence number lets the same
     * message be shown twice in a row.
     */
    data class Event(val seq: Long, val message: String)

    private val _events = MutableStateFlow<Event?>(null)
    internal val events: StateFlow<Event?> = _events

    private var seq = 0L

    fun show(message: String) {
        seq++
        _events.value = Event(seq, message)
    }

    /** Host 显示完后清空；仅当当前事件的 seq 与已显示的一致时才清空。 */
    fun consume(shownSeq: Long) {
        if (_events.value?.seq == shownSeq) _events.value = null
    }
}
