package com.ixsanex.app.ui.login

import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.ui.viewmodel.C139AccountViewModel

/**
 * 移动云盘登录页：在网页中登录后点"保存"取 WebView 的 Cookie（其中的 authorization 即接口凭据）；
 * 或点编辑图标手动粘贴 Cookie。没有 authorization 的不校验；有的先经 [C139AccountViewModel.saveCookie] 向网盘校验，
 * 通过才加密存入，然后调用 [onSaved]。
 */
@Composable
fun C139LoginScreen(
    viewModel: C139AccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) = CookieLoginPage(
    "登录移动云盘", C139Api.LOGIN_URL, C139Api.REFERER, onBack, onSaved,
    { C139Api.authorizationOf(it).isNotBlank() && viewModel.saveCookie(it) }, "Cookie（须含 authorization）",
)
