/*
 * Undoes what a disposable effect registered. On disposal it removes the primary-clip listener
 * from the clipboard and the observer from the lifecycle owner's lifecycle, so neither keeps
 * calling back after the effect ends.
 */
package com.ixsanex.app.ui.screens

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ResolveScreenClipboardDispose(
    private val clipboard: ClipboardManager,
    private val clipListener: ClipboardManager.OnPrimaryClipChangedListener,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
