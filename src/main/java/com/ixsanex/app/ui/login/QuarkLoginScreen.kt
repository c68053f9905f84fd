package com.ixsanex.app.ui.login

import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.ui.viewmodel.QuarkAccountViewModel

/**
 * 夸克网盘登录页：在网页中登录后点"保存"取 WebView 的 Cookie；或点编辑图标手动粘贴 Cookie。
 * 两条路都先经 [QuarkAccountViewModel.saveCookie] 向网盘校验，通过才加密存入，然后调用 [onSaved]。
 */
@Composable
fun QuarkLoginScreen(
    viewModel: QuarkAccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) = CookieLoginPage("登录夸克网盘", QuarkApi.LOGIN_URL, QuarkApi.PAN, onBack, onSaved, viewModel::saveCookie)
