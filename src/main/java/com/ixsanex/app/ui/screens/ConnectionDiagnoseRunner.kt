package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.SnackbarController
import kotlinx.coroutines.CancellationException

// 「连接数诊断」按钮点击后在协程中执行的逻辑。
// 失败时 SnackbarController.show("诊断启动失败：" + (message ?: 类名))。
internal suspend fun runConnectionDiagnose(
    onConnectionDiagnose: suspend (url: String?) -> Unit,
    diagUrlInput: MutableState<String>
) {
    // runCatching also catches CancellationException, which is passed on rather than shown as a
    // startup failure.
    runCatching {
        // 用输入框链接诊断，输入为空白时传 null（用最近任务）。
        val url = diagUrlInput.value.takeIf { it.isNotBlank() }
        onConnectionDiagnose(url)
    }.onFailure { e ->
        if (e is CancellationException) throw e
        SnackbarController.show("诊断启动失败：${e.message ?: e::class.simpleName}")
    }
}
