package com.ixsanex.app.ui.login

import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.UCApi
import com.ixsanex.app.ui.viewmodel.UCAccountViewModel

/**
 * UC 网盘登录页：在网页中登录后点"保存"取 WebView 的 Cookie；或点编辑图标手动粘贴 Cookie。
 * 两条路都先经 [UCAccountViewModel.saveCookie] 向网盘校验，通过才加密存入，然后调用 [onSaved]。
 */
@Composable
fun UCLoginScreen(
    viewModel: UCAccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) = CookieLoginPage("登录 UC 网盘", UCApi.LOGIN_URL, UCApi.DRIVE, onBack, onSaved, viewModel::saveCookie)
