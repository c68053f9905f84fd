package com.ixsanex.app.data.download

internal class PauseTaskHandler(turboId: Long?, pauseAt: Long?, manager: TurboDownloadManager, id: Long) {
    private val turboId1: Long? = turboId
    private val pauseAt1: Long? = pauseAt
    private val manager1: TurboDownloadManager = manager
    private val id1: Long = id

    suspend fun run() {
        turboId1?.let { manager1.client.pause(it) }
        // With a known pause offset, progress is saved together with status 2. Otherwise only the
        // status changes.
        if (pauseAt1 != null) {
            // A zero or negative in-memory size falls back to the stored totalSize, then to 0.
            val total = manager1.taskSizes[id1]?.takeIf { it > 0 }
                    ?: manager1.dao.get(id1)?.totalSize
                    ?: 0L
            manager1.dao.updateProgress(id1, 2, pauseAt1, total)
        } else {
            manager1.dao.updateStatus(id1, 2)
        }
        manager1.onTaskFinished()
    }
}
