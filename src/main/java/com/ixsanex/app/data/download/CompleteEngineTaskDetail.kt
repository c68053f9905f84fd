/*
 * Defers a RenrefenEngine detail query for one stored download task until run is called.
 */
package com.ixsanex.app.data.download

import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.renrefen.RenrefenEngine

internal class CompleteEngineTaskDetail(private val task: DownloadTaskEntity) {

    suspend fun run(): RenrefenEngine.TaskDetail {
        return RenrefenEngine.taskDetail(task.engineTaskId)
    }
}
