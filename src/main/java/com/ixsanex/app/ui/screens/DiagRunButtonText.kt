/*
 * Renders the connection-count diagnosis button label from the running flag and the link input
 * state, using the same blank test the connection runner uses to choose its URL.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 连接数诊断按钮文字。
// 运行中→「连接数诊断运行中…（约 1 分钟）」；链接框填了→「用上方直链」；否则→「用最近任务」。
@Composable
internal fun RowScope.DiagRunButtonText(diagRunning: Boolean, diagUrlInput: MutableState<String>) {
    // The running flag wins over the input, and a whitespace-only link such as "  " counts as
    // empty, so it shows the recent-task label.
    Text(
        if (diagRunning) "连接数诊断运行中…（约 1 分钟）"
        else if (diagUrlInput.value.isNotBlank()) "连接数诊断（用上方直链）"
        else "连接数诊断（用最近任务）"
    )
}
