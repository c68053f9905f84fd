/*
 * Shows a back arrow that calls onBack only while neither shared saving flag is set, so a tap
 * during a WebView or manual save is ignored.
 */
package com.ixsanex.app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

class BackIconButton(
  // 返回上一页的回调。
  private val onBack: () -> Unit,
  // WebView 保存中的加载标志。
  private val isSavingState: MutableState<Boolean>,
  // 手动保存中的加载标志。
  private val isSavingManualState: MutableState<Boolean>
) {
  // 委托到对应的 Compose 状态。
  private val isSaving by isSavingState
  private val isSavingManual by isSavingManualState

  /**
   * The flags are checked inside the click lambda, so each tap uses their current values; the
   * button stays enabled and looks active while saving.
   */
  @Composable
  operator fun invoke() {
    // 返回按钮：避免保存时直接返回。
    IconButton(
      // 保存过程中不允许返回。
      onClick = {
        // 保存过程中忽略返回操作
        if (!isSaving && !isSavingManual) onBack()
      // 创建返回图标。
      }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
  }
}
