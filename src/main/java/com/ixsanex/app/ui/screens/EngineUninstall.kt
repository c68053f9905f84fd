/*
 * Uninstalls the engine without switching dispatchers, so it runs in the caller's context.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import com.ixsanex.app.data.renrefen.RenrefenEngine

suspend fun uninstallEngine(context: Context) {
    // 先停引擎再卸载
    RenrefenEngine.stop()
    RenrefenEngine.uninstall(context)
}
