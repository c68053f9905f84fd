/*
 * Holds an engine task id and removes that task from RenrefenEngine when run.
 */
package com.ixsanex.app.data.download

import com.ixsanex.app.data.renrefen.RenrefenEngine

internal class DeleteEngineTask(private val engineId: String) {

    suspend fun run() {
        RenrefenEngine.deleteTask(engineId)
    }
}
