/*
 * Holds an engine task id and pauses that RenrefenEngine task when run.
 */
package com.ixsanex.app.data.download

import com.ixsanex.app.data.renrefen.RenrefenEngine

internal class PauseEngineTask(private val engineId: String) {

    suspend fun run() {
        RenrefenEngine.pauseTask(engineId)
    }
}
