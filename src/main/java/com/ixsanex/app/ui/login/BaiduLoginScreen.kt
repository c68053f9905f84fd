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
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.BaiduAccountViewModel
import kotlinx.coroutines.launch

/**
 * 百度网盘登录页：在网页中登录后点"保存"取 WebView 的 Cookie（BDUSS、STOKEN）；或点编辑图标手动粘贴 Cookie。
 * 两条路都先经 [BaiduAccountViewModel.saveBaiduAccount] 向网盘校验，通过才加密存入，然后调用 [onSaved]。
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BaiduLoginScreen(
    viewModel: BaiduAccountViewModel,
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
            loadUrl(BaiduApi.LOGIN_URL)
        }
    }
    DisposableEffect(webView) { WebViewDisposable(webView) }
    val busy = isSaving.value || isSavingManual.value
    BackHandler { if (!busy) onBack() }

    suspend fun save(cookie: String, saving: MutableState<Boolean>, failure: String): Boolean {
        saving.value = true
        val success = cookie.isNotBlank() && viewModel.saveBaiduAccount(cookie.trim())
        saving.value = false
        SnackbarController.show(if (success) "登录成功" else failure)
        if (success) onSaved()
        return success
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("登录百度网盘") },
                navigationIcon = { BackIconButton(onBack, isSaving, isSavingManual)() },
                actions = {
                    IconButton(onClick = { showCookieDialog.value = true }, enabled = !busy) {
                        Icon(Icons.Default.Edit, contentDescription = "手动输入 Cookie")
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                val cookie = CookieManager.getInstance().getCookie(BaiduApi.PAN).orEmpty()
                                save(cookie, isSaving, "未检测到登录态，请先完成登录")
                            }
                        },
                        enabled = !busy,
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
                    label = { Text("Cookie（含 BDUSS 与 STOKEN）") },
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
