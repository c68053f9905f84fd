/*
 * Applies a Failed event to one task: in-memory entries are cleared first, then the DAO writes and
 * output deletion run, then onTaskFinished.
 */
package com.ixsanex.app.data.download

import android.util.Log
import dev.sollemex.core.TurboEvent
import kotlinx.coroutines.flow.update

/**
 * 任务失败。清内存 + 持久化状态与错误原因，删临时输出文件。
 */
internal class TaskFailureHandler(
    private val roomId: Long,
    private val event: TurboEvent.Failed,
    private val manager: TurboDownloadManager,
) {

    suspend fun run() {
        Log.e(TurboDownloadManager.TAG, "task $roomId failed: ${event.reason}")
        // The removed turbo id keys the reverse map, so both entries go; a task with no turbo id
        // skips this.
        manager.turboIds.remove(roomId)?.let { manager.turboIdToRoomId.remove(it) }
        manager._stats.update { it - roomId }
        manager.metadataAtMs.remove(roomId)
        manager.lastSeenBytes.remove(roomId)
        // STATUS_FAILED and the failure reason are written by two separate DAO calls, status first.
        manager.dao.updateStatus(roomId, TurboDownloadManager.STATUS_FAILED)
        manager.dao.updateError(roomId, event.reason)
        // Deletes a file only if an output was recorded for this task.
        manager.turboOutputs.remove(roomId)?.delete()
        manager.onTaskFinished()
    }
}
