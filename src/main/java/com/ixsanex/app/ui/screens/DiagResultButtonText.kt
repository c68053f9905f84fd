/*
 * Renders the label of the last-diagnosis-result button by reading the shared nullable result
 * state, so the label follows changes to it.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 诊断结果按钮文字。
// diagResult 为 null 时显示「查看上次诊断结果（暂无）」，否则显示「查看/分享上次诊断结果」。
@Composable
internal fun RowScope.DiagResultButtonText(diagResult: MutableState<String?>) {
    // Only null counts as no result, so an empty string still shows the view/share label.
    Text(if (diagResult.value == null) "查看上次诊断结果（暂无）" else "查看/分享上次诊断结果")
}
