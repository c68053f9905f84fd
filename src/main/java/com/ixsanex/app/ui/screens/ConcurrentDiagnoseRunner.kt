package com.ixsanex.app.ui.screens

import com.ixsanex.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException

// 「并发任务诊断」按钮点击后在协程中执行的逻辑。
// 失败时 SnackbarController.show("诊断启动失败：" + (message ?: 类名))。
internal suspend fun runConcurrentDiagnose(onConcurrentDiagnose: suspend () -> Unit) {
    // Exceptions are reported only through the snackbar; cancellation is passed on.
    runCatching {
        onConcurrentDiagnose()
    }.onFailure { e ->
        if (e is CancellationException) throw e
        SnackbarController.show("诊断启动失败：${e.message ?: e::class.simpleName}")
    }
}
