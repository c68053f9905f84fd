package com.ixsanex.app.ui.login

import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.ui.viewmodel.BaiduAccountViewModel

/**
 * 百度网盘登录页：在网页中登录后点"保存"取 WebView 的 Cookie（BDUSS、STOKEN）；或点编辑图标手动粘贴 Cookie。
 * 两条路都先经 [BaiduAccountViewModel.saveBaiduAccount] 向网盘校验，通过才加密存入，然后调用 [onSaved]。
 */
@Composable
fun BaiduLoginScreen(
    viewModel: BaiduAccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) = CookieLoginPage("登录百度网盘", BaiduApi.LOGIN_URL, BaiduApi.PAN, onBack, onSaved, viewModel::saveBaiduAccount, "Cookie（含 BDUSS 与 STOKEN）")
