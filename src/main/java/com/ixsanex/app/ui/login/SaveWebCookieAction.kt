package com.ixsanex.app.ui.login

import android.webkit.CookieManager

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.ixsanex.app.data.network.Pan115Constants
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.Pan115AccountViewModel

class SaveWebCookieAction(
  // 115 账号视图模型，用于保存 Cookie。
  private val viewModel: Pan115AccountViewModel,
  // 保存成功后的回调。
  private val onSaved: () -> Unit,
  // WebView 保存中的加载标志。
  private val isSavingState: MutableState<Boolean>
) {
  // 委托到对应的 Compose 状态。
  private var isSaving by isSavingState

/**
 * This is a suspend function, so the caller must run it inside a coroutine. The saving flag is
 * cleared before any message is shown.
 */
suspend operator fun invoke() {
      // 更新状态为“正在保存”。
      isSaving = true
      // 从 CookieManager 提取登录态 Cookie。
      val cookie = Pan115Constants.extractCookies { url -> CookieManager.getInstance().getCookie(url) }
      // 校验 Cookie 格式后再保存。
      val success = if (Pan115Constants.isValidCookie(cookie)) {
         // 保存 Cookie 并校验有效性。
     viewModel.saveCookie(cookie)
      } else {
         // 无有效 Cookie，则直接返回失败。
         false
      }
      // 更新状态为“保存结束”。
      isSaving = false
      // Both a cookie missing from the WebView and one that fails to save end up here as false.
      // Unlike the manual path, no dialog state is touched.
      if (success) {
         // 提示登录成功。
         SnackbarController.show("登录成功")
         // 触发保存后的回调。
         onSaved()
      } else {
         // 提示未检测到登录态。
         SnackbarController.show("未检测到登录态，请先完成登录")
      }
   }
}
