/*
 * Runs install on the editor text under a progress flag, then sends the outcome to a callback or a
 * snackbar.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.SnackbarController

/**
 * 把编辑器里的脚本文本交给 [install]：成功后把返回值传给 [onInstalled]，
 * 失败时通过 Snackbar 提示。
 */
suspend fun installScript(
    install: suspend (String) -> Result<String>,
    installing: MutableState<Boolean>,
    script: MutableState<String>,
    onInstalled: (String) -> Unit,
) {
    installing.value = true
    val result = install(script.value)
    installing.value = false
    // A failure with no message shows the exception's simple class name.
    result
        .onSuccess(onInstalled)
        .onFailure { SnackbarController.show("安装失败：" + (it.message ?: it.javaClass.simpleName)) }
}
