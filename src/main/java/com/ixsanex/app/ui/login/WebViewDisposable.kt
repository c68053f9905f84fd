/*
 * Wraps a WebView as a DisposableEffect result that destroys the view on disposal.
 */
package com.ixsanex.app.ui.login

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

/**
 * 释放时销毁 WebView
 */
class WebViewDisposable(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.destroy()
    }
}
