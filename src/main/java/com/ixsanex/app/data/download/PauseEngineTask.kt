package com.ixsanex.app.data.download

import com.ixsanex.app.data.renrefen.RenrefenEngine

internal class PauseEngineTask(engineId: String) {
    private val engineId1: String = engineId

    /**
     * Takes the engine's own string task id, not the Room row id.
     */
    suspend fun run() {
        RenrefenEngine.pauseTask(engineId1)
    }
}
