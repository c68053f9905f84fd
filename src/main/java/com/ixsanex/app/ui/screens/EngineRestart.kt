/*
 * Restarts the engine on the IO dispatcher, then writes its version, a restart notice and the
 * engine's last error into the caller's Compose states.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixsanex.app.data.renrefen.RenrefenEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restartEngine(
    context: Context,
    engineVersion: MutableState<String>,
    notice: MutableState<String>,
    failure: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        RenrefenEngine.stop()
        RenrefenEngine.start(context, RenrefenEngine.resolveDownloadDir(context))
    }
    engineVersion.value = withContext(Dispatchers.IO) {
        // If the version query throws, the version becomes blank and the restart still completes.
        runCatching { RenrefenEngine.engineVersion() }.getOrDefault("")
    }
    notice.value = "引擎已重启"
    failure.value = RenrefenEngine.lastError
}
