/*
 * Reduces a WebView script result to a URL-decoded token and resumes a waiting coroutine with it,
 * giving an empty string for null, empty or undecodable results.
 */
package com.ixsanex.app.ui.login

import android.webkit.ValueCallback
import java.net.URLDecoder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/**
 * 提取 localStorage 数据的回调
 */
internal class LocalStorageValueCallback(
    private val scope: CoroutineScope,
    private val cont: CancellableContinuation<String>
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        val decoded = (value ?: "")
            .trim()
            .let { rawValue ->
                when {
                    rawValue.isEmpty() -> ""
                    rawValue == "\"\"" -> ""
                    rawValue == "null" -> ""
                    // Strips only the outer quote pair, so a quoted a%20b becomes a%20b and then
                    // decodes to a b.
                    rawValue.length >= 2 && rawValue.startsWith("\"") && rawValue.endsWith("\"") -> rawValue.substring(1, rawValue.length - 1)
                    else -> rawValue
                }
            }
            .let { encodedToken ->
                if (encodedToken.isBlank()) {
                    ""
                } else {
                    // A malformed percent sequence makes decode throw, and that case yields an
                    // empty string.
                    runCatching { URLDecoder.decode(encodedToken, "UTF-8") }.getOrDefault("")
                }
            }
        // Skips resuming once the waiting coroutine has been cancelled or already resumed.
        if (cont.isActive) {
            cont.resume(decoded)
        }
    }
}
