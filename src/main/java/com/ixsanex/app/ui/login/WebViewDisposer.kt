/*
 * Destroys the given WebView when the Compose effect returning this result leaves composition.
 */
package com.ixsanex.app.ui.login

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult

/**
 * WebView 释放器
 */
class WebViewDisposer(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.destroy()
    }
}
