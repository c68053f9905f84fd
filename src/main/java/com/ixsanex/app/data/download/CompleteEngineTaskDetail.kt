package com.ixsanex.app.data.download

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.renrefen.RenrefenEngine

internal class CompleteEngineTaskDetail(task: DownloadTaskEntity) {
    private val task1: DownloadTaskEntity = task

    /**
     * Queries the engine by the stored engineTaskId, not by the Room row id.
     */
    suspend fun run(): RenrefenEngine.TaskDetail {
        return RenrefenEngine.taskDetail(task1.engineTaskId)
    }
}
