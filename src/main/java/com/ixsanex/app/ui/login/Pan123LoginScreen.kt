/*
 * Builds the 123 cloud-drive login page on the shared web-login page and supplies a custom top
 * bar. That bar's save button reads a token from the login site's localStorage through JavaScript
 * instead of reading cookies. The page keeps the saving flags and dialog switch and hands them to
 * the top bar. `saveToken` fetches the token first, then passes it through the common
 * validate-and-notify path.
 */
package com.ixsanex.app.ui.login

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 123云盘登录页：在网页中登录后点"保存"取网页 localStorage 中的 Token；或点编辑图标手动粘贴 Token。
 * 两条路都先经 [Pan123AccountViewModel.saveToken] 向网盘校验，通过才加密存入，然后调用 [onSaved]。
 */
@Composable
fun Pan123LoginScreen(
    viewModel: Pan123AccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) = WebLoginPage(Pan123Api.LOGIN_URL, onBack, onSaved, viewModel::saveToken, "Token", "Token") { webView, isSaving, isSavingManual, showTokenDialog ->
    Pan123LoginTopBar(onBack, isSaving, isSavingManual, rememberCoroutineScope(), webView, viewModel, onSaved, showTokenDialog)
}

/** 从网页的 localStorage 取登录后的 Token 并保存。 */
internal suspend fun saveToken(webView: WebView, viewModel: Pan123AccountViewModel, onSaved: () -> Unit, isSaving: MutableState<Boolean>) {
    // The flag is raised before the JavaScript runs, so the buttons are already disabled while
    // waiting for the page's reply. `saveCredential` raises it again and then clears it.
    isSaving.value = true
    // The coroutine suspends until `LocalStorageValueCallback`, which is given this scope and the
    // continuation, resumes it with a string.
    val token = coroutineScope {
        suspendCancellableCoroutine<String> { cont -> webView.evaluateJavascript(Pan123Api.TOKEN_SCRIPT, LocalStorageValueCallback(this, cont)) }
    }
    // A blank token skips validation and shows the "not detected" message.
    saveCredential(token, isSaving, "未检测到登录态，请先完成登录", viewModel::saveToken, onSaved)
}
