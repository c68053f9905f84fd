/*
 * Renders the manual cookie dialog's save button. A click launches a coroutine in the given scope
 * that trims the typed cookie, awaits viewModel.saveCookie and reports the result in a snackbar.
 * The three MutableState values are shared with the caller: the saving flag swaps the text for a
 * spinner and disables the button, the input gates the button, and the dialog flag is cleared only
 * on success.
 */
package com.ixsanex.app.ui.login

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.Pan115AccountViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ManualSaveButton(
  // 协程作用域，用于启动登录校验协程。
  private val scope: CoroutineScope,
  // 115 账号视图模型，用于保存 Cookie。
  private val viewModel: Pan115AccountViewModel,
  // 保存成功后的回调。
  private val onSaved: () -> Unit,
  // 手动保存中的加载标志。
  private val isSavingManualState: MutableState<Boolean>,
  // 手动输入的 Cookie 内容。
  private val cookieInputState: MutableState<String>,
  // 控制手动录入弹窗的显示与隐藏。
  private val showCookieDialogState: MutableState<Boolean>
) {
  // 委托到对应的 Compose 状态。
  private var isSavingManual by isSavingManualState
  /**
   * These are var delegates because the click handler writes the saving and dialog flags;
   * cookieInput is only read here.
   */
  private var cookieInput by cookieInputState
  private var showCookieDialog by showCookieDialogState

  @Composable
  operator fun invoke() {
    // 触发保存：校验 Cookie 并刷新登录态。
    Button(
      // 执行保存流程并处理成功/失败提示。
      onClick = {
        // 启动协程执行登录相关的异步操作。
        scope.launch {
          // 更新状态为“正在保存”。
          isSavingManual = true
          // 去除前后空格。
          val success = viewModel.saveCookie(cookieInput.trim())
          // 更新状态为“保存结束”。
          isSavingManual = false
          // On failure the dialog stays open with the input kept, so the user can edit and retry;
          // on success it is hidden before onSaved runs.
          if (success) {
            // 提示登录成功。
            SnackbarController.show("登录成功")
            // 更新状态为“关闭”。
            showCookieDialog = false
            // 触发保存后的回调。
            onSaved()
          } else {
            // 提示登录失败。
            SnackbarController.show("Cookie 无效或已过期，请检查是否包含 UID 与 SEID")
          }
        }
      },
      // 未输入内容或正在保存时禁用按钮。
      enabled = cookieInput.isNotBlank() && !isSavingManual
      // 保存按钮文案与加载态。
    ) { if (isSavingManual) { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) } else { Text("保存") } }
  }
}
