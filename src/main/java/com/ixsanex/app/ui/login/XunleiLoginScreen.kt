/*
 * Provides the two screens of the Xunlei login flow. The form screen sends a phone-or-email and a
 * password to `viewModel.login`. A null result means the token was saved, and a URL means the
 * drive wants a security check, so the URL and `viewModel.deviceId` go to `onVerifyRequired`. The
 * verification screen loads that URL with the device id header and waits for navigation to
 * `XunleiApi.VERIFY_CALLBACK`. It then passes the `captcha_token` query value to `onResult`. A
 * single `isSaving` flag gates the back key, the back button and the login button.
 */
package com.ixsanex.app.ui.login

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.XunleiAccountViewModel
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * 迅雷云盘登录页：账号密码经 [XunleiAccountViewModel.login] 换得 Token 后加密存入，然后调用 [onSaved]。
 * 网盘要求先做安全验证时调用 [onVerifyRequired]（验证页地址, 设备 id），验证后回到本页再登录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XunleiLoginScreen(
    viewModel: XunleiAccountViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onVerifyRequired: (String, String) -> Unit,
) {
    // The form state is held only for this composition.
    val scope = rememberCoroutineScope()
    val isSaving = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Leaving the screen is blocked while a login request is running.
    BackHandler { if (!isSaving.value) onBack() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("登录迅雷云盘") }, navigationIcon = { BackIconButton(onBack, isSaving, isSaving)() }) },
    ) { padding ->
        Column(Modifier.padding(padding).padding(24.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = username.value,
                onValueChange = { username.value = it },
                label = { Text("手机号 / 邮箱") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("密码") },
                singleLine = true,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityToggle(passwordVisible) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The inline error appears only after a failed attempt. It is cleared again at the
            // start of the next attempt.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is enabled only when the username is not blank and the password is not
            // empty. A password of spaces still counts, because the password is never trimmed.
            Button(
                onClick = {
                    scope.launch {
                        isSaving.value = true
                        error.value = null
                        try {
                            // Only the username is trimmed, so spaces inside or around the
                            // password are sent as typed.
                            val verifyUrl = viewModel.login(username.value.trim(), password.value)
                            if (verifyUrl == null) {
                                SnackbarController.show("登录成功")
                                onSaved()
                            } else {
                                // The device id is passed along so that the verification page
                                // identifies the same device the login used.
                                onVerifyRequired(verifyUrl, viewModel.deviceId)
                            }
                        } catch (e: IOException) {
                            // When an `IOException` has no message, the generic "登录失败" text is
                            // shown instead.
                            error.value = e.message ?: "登录失败"
                        }
                        // The flag is cleared after success, verification hand-off and caught
                        // failure alike.
                        isSaving.value = false
                    }
                },
                enabled = username.value.isNotBlank() && password.value.isNotEmpty() && !isSaving.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) { with(LoginButtonContent(isSaving)) { invoke() } }
        }
    }
}

/**
 * 安全验证页：在 WebView 中打开 [url]（以设备 [deviceId] 验证）；验证通过后网页跳到
 * [XunleiApi.VERIFY_CALLBACK]，带 captcha_token，交给 onResult(是否通过, Token)。
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XunleiVerifyWebViewScreen(
    url: String,
    deviceId: String,
    onResult: (Boolean, String) -> Unit,
    onBack: () -> Unit,
) {
    // The verification WebView is also remembered without a key, so it loads `url` once per
    // composition.
    val context = LocalContext.current
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Android's default `WebResourceRequest` overload forwards to this String overload, so
            // link navigations on current API levels reach this check too.
            webViewClient = object : WebViewClient() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, target: String): Boolean {
                    // Returning false lets the WebView load every URL other than the callback as
                    // usual.
                    if (!target.startsWith(XunleiApi.VERIFY_CALLBACK)) return false
                    // A callback without `captcha_token` yields an empty string. That reports
                    // `onResult(false, "")`.
                    val token = Uri.parse(target).getQueryParameter("captcha_token").orEmpty()
                    onResult(token.isNotBlank(), token)
                    // Returning true stops the WebView from actually loading the callback address.
                    return true
                }
            }
            // The `x-device-id` header is attached to this first request.
            loadUrl(url, mapOf("x-device-id" to deviceId))
        }
    }
    DisposableEffect(webView) { WebViewDisposable(webView) }
    // Unlike the form screen, back here is never blocked.
    BackHandler { onBack() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("安全验证") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            )
        },
    ) { padding ->
        AndroidView(factory = { webView }, modifier = Modifier.padding(padding).fillMaxSize())
    }
}
