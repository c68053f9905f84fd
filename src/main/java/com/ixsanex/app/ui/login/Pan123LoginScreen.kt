package com.ixsanex.app.ui.login

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.Pan123AccountViewModel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 123云盘登录页：在网页中登录后点"保存"取网页 localStorage 中的 Token；或点编辑图标手动粘贴 Token。
 * 两条路都先经 [Pan123AccountViewModel.saveToken] 向网盘校验，通过才加密存入，然后调用 [onSaved]。
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Pan123LoginScreen(
    viewModel: Pan123AccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val isSavingManual = remember { mutableStateOf(false) }
    val showTokenDialog = remember { mutableStateOf(false) }
    val tokenInput = remember { mutableStateOf("") }
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            loadUrl(Pan123Api.LOGIN_URL)
        }
    }
    DisposableEffect(webView) { WebViewDisposable(webView) }
    BackHandler { if (!isSaving.value && !isSavingManual.value) onBack() }

    Scaffold(
        topBar = { TopAppBarContent(onBack, isSaving, isSavingManual, scope, webView, viewModel, onSaved, showTokenDialog) },
    ) { padding ->
        AndroidView(factory = { webView }, modifier = Modifier.padding(padding).fillMaxSize())
    }

    if (showTokenDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isSavingManual.value) showTokenDialog.value = false },
            title = { Text("手动输入 Token") },
            text = {
                OutlinedTextField(
                    value = tokenInput.value,
                    onValueChange = { tokenInput.value = it },
                    label = { Text("Token") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            if (save(viewModel, tokenInput.value, onSaved, isSavingManual, "Token 无效或已过期")) showTokenDialog.value = false
                        }
                    },
                    enabled = tokenInput.value.isNotBlank() && !isSavingManual.value,
                ) { with(SaveTextButtonContent(isSavingManual)) { invoke() } }
            },
            dismissButton = { TextButton(onClick = { showTokenDialog.value = false }) { Text("取消") } },
        )
    }
}

/** 从网页的 localStorage 取登录后的 Token 并保存。 */
internal suspend fun saveToken(webView: WebView, viewModel: Pan123AccountViewModel, onSaved: () -> Unit, isSaving: MutableState<Boolean>) {
    isSaving.value = true
    val token = coroutineScope {
        suspendCancellableCoroutine<String> { cont -> webView.evaluateJavascript(Pan123Api.TOKEN_SCRIPT, LocalStorageValueCallback<String>(this, cont)) }
    }
    save(viewModel, token, onSaved, isSaving, "未检测到登录态，请先完成登录")
}

private suspend fun save(
    viewModel: Pan123AccountViewModel,
    token: String,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    failure: String,
): Boolean {
    saving.value = true
    val success = token.isNotBlank() && viewModel.saveToken(token.trim())
    saving.value = false
    SnackbarController.show(if (success) "登录成功" else failure)
    if (success) onSaved()
    return success
}
