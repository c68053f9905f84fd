/*
 * Renders the concurrent-diagnosis button label in a Row, switching to a running notice while
 * diagRunning is true.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 并发诊断按钮文字。
// 运行中→「运行中…」，否则→常态文案。
@Composable
internal fun RowScope.ConcurrentDiagButtonText(diagRunning: Boolean) {
    Text(
        if (diagRunning) "运行中…"
        else "并发任务诊断（1/2/3 任务并行）"
    )
}
