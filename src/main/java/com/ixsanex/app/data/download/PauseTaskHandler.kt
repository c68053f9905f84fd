package com.ixsanex.app.data.download

internal class PauseTaskHandler(
    private val turboId: Long?,
    private val pauseAt: Long?,
    private val manager: TurboDownloadManager,
    private val id: Long,
) {

    suspend fun run() {
        turboId?.let { manager.client.pause(it) }
        // With a known pause offset, progress is saved with STATUS_PAUSED. Otherwise only the
        // status changes.
        if (pauseAt != null) {
            // A zero or negative in-memory size falls back to the stored totalSize, then to 0.
            val total = manager.taskSizes[id]?.takeIf { it > 0 }
                    ?: manager.dao.get(id)?.totalSize
                    ?: 0L
            manager.dao.updateProgress(id, TurboDownloadManager.STATUS_PAUSED, pauseAt, total)
        } else {
            manager.dao.updateStatus(id, TurboDownloadManager.STATUS_PAUSED)
        }
        manager.onTaskFinished()
    }
}
