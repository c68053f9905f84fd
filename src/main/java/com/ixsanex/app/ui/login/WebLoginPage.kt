/*
 * Contains the shared machinery for the web-based drive logins. `WebLoginPage` owns one WebView,
 * the two saving flags (web save and manual save), the manual-entry dialog and the back handling.
 * It lets each caller supply a top bar that receives those holders. `CookieLoginPage` is one such
 * caller: its save reads the WebView's cookies for a fixed URL. Every save path ends in
 * `saveCredential`, which toggles the flag it is handed, validates through the caller's `save`,
 * shows the result in a snackbar and calls `onSaved` only on success.
 */
package com.ixsanex.app.ui.login

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.ixsanex.app.ui.GlobalSnackbarHost
import com.ixsanex.app.ui.SnackbarController
import kotlinx.coroutines.launch

/**
 * 先经 [save] 向网盘校验 [credential]（空的不校验），[saving] 标记进行中；结果经 [SnackbarController] 提示，
 * 通过则调用 [onSaved]。
 */
internal suspend fun saveCredential(
    credential: String,
    saving: MutableState<Boolean>,
    failure: String,
    save: suspend (String) -> Boolean,
    onSaved: () -> Unit,
): Boolean {
    // Raising the flag disables every button gated on it while validation is in flight.
    saving.value = true
    // The check short-circuits, so a blank credential never reaches `save`. A non-blank one is
    // trimmed first; for example, "  abc \n" is validated as "abc".
    val success = credential.isNotBlank() && save(credential.trim())
    // The flag is cleared before the message and `onSaved`, so the buttons are enabled again
    // whatever the outcome.
    saving.value = false
    SnackbarController.show(if (success) "登录成功" else failure)
    if (success) onSaved()
    return success
}

/**
 * Cookie 登录页（夸克、UC、百度、移动云盘）：在网页中登录后点"保存"取 WebView 中 [cookieUrl] 的 Cookie；
 * 或点编辑图标手动粘贴 Cookie（输入框标签为 [label]）。两条路都先经 [save] 向网盘校验，通过才存入，然后调用 [onSaved]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CookieLoginPage(
    title: String,
    loginUrl: String,
    cookieUrl: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    save: suspend (String) -> Boolean,
    label: String = "Cookie",
) = WebLoginPage(loginUrl, onBack, onSaved, save, "Cookie", label) { _, isSaving, isSavingManual, showDialog ->
    val scope = rememberCoroutineScope()
    // This is recomputed on each recomposition, so either save in progress disables both the edit
    // and save buttons.
    val busy = isSaving.value || isSavingManual.value
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { BackIconButton(onBack, isSaving, isSavingManual)() },
        actions = {
            IconButton(onClick = { showDialog.value = true }, enabled = !busy) {
                Icon(Icons.Default.Edit, contentDescription = "手动输入 Cookie")
            }
            TextButton(
                onClick = {
                    scope.launch {
                        // `getCookie` returns null when the WebView has no cookies for that URL.
                        // `orEmpty` makes this blank, which `saveCredential` reports as "not
                        // logged in" without calling `save`.
                        val cookie = CookieManager.getInstance().getCookie(cookieUrl).orEmpty()
                        // The web save drives `isSaving` and not `isSavingManual`, so only the top
                        // bar's button shows the spinner.
                        saveCredential(cookie, isSaving, "未检测到登录态，请先完成登录", save, onSaved)
                    }
                },
                enabled = !busy,
            ) { with(SaveTextButtonContent(isSaving)) { invoke() } }
        },
    )
}

/**
 * 网页登录页的共用部分：打开 [loginUrl] 的 WebView、顶栏 [topBar]（收到 WebView、网页保存中与手动保存中的标志、
 * 手动输入弹窗的开关）、手动输入 [kind] 的弹窗（经 [save] 校验）和返回键。结果提示显示在页内的
 * [GlobalSnackbarHost]：登录页显示时 MainScreen 的 Scaffold 与其消息 Host 都不在。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun WebLoginPage(
    loginUrl: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    save: suspend (String) -> Boolean,
    kind: String,
    label: String,
    topBar: @Composable (WebView, MutableState<Boolean>, MutableState<Boolean>, MutableState<Boolean>) -> Unit,
) {
    // All the state below is held by `remember` without keys, so it survives recomposition.
    // Because of that, a new `loginUrl` does not reload the page.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val isSavingManual = remember { mutableStateOf(false) }
    val showDialog = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val webView = remember {
        WebView(context).apply {
            // JavaScript and DOM storage are enabled so that login scripts and localStorage work,
            // including the token read used by the 123 page.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Setting a plain `WebViewClient` keeps link navigation inside this WebView instead of
            // handing it to an external browser.
            webViewClient = WebViewClient()
            loadUrl(loginUrl)
        }
    }
    // The value from `WebViewDisposable` is what Compose runs when the WebView leaves the
    // composition.
    DisposableEffect(webView) { WebViewDisposable(webView) }
    // Back is swallowed while either save runs, so the page cannot be left in the middle of
    // validation.
    BackHandler { if (!isSaving.value && !isSavingManual.value) onBack() }

    // The top bar receives the same holders this page reads, so its buttons and the dialog below
    // share one saving status.
    Scaffold(topBar = { topBar(webView, isSaving, isSavingManual, showDialog) }) { padding ->
        AndroidView(factory = { webView }, modifier = Modifier.padding(padding).fillMaxSize())
        GlobalSnackbarHost(Modifier.padding(padding))
    }

    // Tapping outside the dialog does not close it while a manual save is running.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isSavingManual.value) showDialog.value = false },
            title = { Text("手动输入 $kind") },
            text = {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    label = { Text(label) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The dialog closes only when validation succeeds. On failure, the
                            // input is kept so the user can correct it.
                            if (saveCredential(input.value, isSavingManual, "$kind 无效或已过期", save, onSaved)) showDialog.value = false
                        }
                    },
                    enabled = input.value.isNotBlank() && !isSavingManual.value,
                ) { with(SaveTextButtonContent(isSavingManual)) { invoke() } }
            },
            dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("取消") } },
        )
    }
}
