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
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.C139AccountViewModel
import kotlinx.coroutines.launch

/**
 * 移动云盘登录页：在网页中登录后点"保存"取 WebView 的 Cookie（其中的 authorization 即接口凭据）；
 * 或点编辑图标手动粘贴 Cookie。两条路都先经 [C139AccountViewModel.saveCookie] 向网盘校验，通过才加密存入，
 * 然后调用 [onSaved]。
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun C139LoginScreen(
    viewModel: C139AccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val isSavingManual = remember { mutableStateOf(false) }
    val showCookieDialog = remember { mutableStateOf(false) }
    val cookieInput = remember { mutableStateOf("") }
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            loadUrl(C139Api.LOGIN_URL)
        }
    }
    DisposableEffect(webView) { WebViewDisposable(webView) }
    BackHandler { if (!isSaving.value && !isSavingManual.value) onBack() }

    suspend fun save(cookie: String, saving: MutableState<Boolean>, failure: String): Boolean {
        saving.value = true
        val success = C139Api.authorizationOf(cookie).isNotBlank() && viewModel.saveCookie(cookie.trim())
        saving.value = false
        SnackbarController.show(if (success) "登录成功" else failure)
        if (success) onSaved()
        return success
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("登录移动云盘") },
                navigationIcon = { BackIconButton(onBack, isSaving, isSavingManual)() },
                actions = {
                    IconButton(onClick = { showCookieDialog.value = true }, enabled = !isSaving.value && !isSavingManual.value) {
                        Icon(Icons.Default.Edit, contentDescription = "手动输入 Cookie")
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                val cookie = CookieManager.getInstance().getCookie(C139Api.REFERER).orEmpty()
                                save(cookie, isSaving, "未检测到登录态，请先完成登录")
                            }
                        },
                        enabled = !isSaving.value && !isSavingManual.value,
                    ) { with(SaveTextButtonContent(isSaving)) { invoke() } }
                },
            )
        },
    ) { padding ->
        AndroidView(factory = { webView }, modifier = Modifier.padding(padding).fillMaxSize())
    }

    if (showCookieDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isSavingManual.value) showCookieDialog.value = false },
            title = { Text("手动输入 Cookie") },
            text = {
                OutlinedTextField(
                    value = cookieInput.value,
                    onValueChange = { cookieInput.value = it },
                    label = { Text("Cookie（须含 authorization）") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            if (save(cookieInput.value, isSavingManual, "Cookie 无效或已过期")) showCookieDialog.value = false
                        }
                    },
                    enabled = cookieInput.value.isNotBlank() && !isSavingManual.value,
                ) { with(SaveTextButtonContent(isSavingManual)) { invoke() } }
            },
            dismissButton = { TextButton(onClick = { showCookieDialog.value = false }) { Text("取消") } },
        )
    }
}
