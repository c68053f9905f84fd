package com.ixsanex.app.data.download

import android.util.Log
import dev.sollemex.core.TurboEvent
import kotlinx.coroutines.flow.update

/**
 * 任务失败。清内存 + 持久化状态与错误原因，删临时输出文件。
 */
internal class TaskFailureHandler(roomId: Long, event: TurboEvent, manager: TurboDownloadManager) {
    private val roomId1: Long = roomId
    private val event1: TurboEvent = event
    private val manager1: TurboDownloadManager = manager

    suspend fun run() {
        Log.e("IxsaNex-DL", "task $roomId1 failed: ${(event1 as TurboEvent.Failed).reason}")
        // The reverse turboIdToRoomId entry is removed only when a forward turboIds entry existed.
        manager1.turboIds.remove(roomId1)?.let { manager1.turboIdToRoomId.remove(it) }
        manager1._stats.update { it - roomId1 }
        manager1.metadataAtMs.remove(roomId1)
        manager1.lastSeenBytes.remove(roomId1)
        // Status 4 and the failure reason are written by two separate DAO calls, status first.
        manager1.dao.updateStatus(roomId1, 4)
        manager1.dao.updateError(roomId1, (event1 as TurboEvent.Failed).reason)
        // The temporary output is deleted only if one was registered for this task.
        manager1.turboOutputs.remove(roomId1)?.delete()
        manager1.onTaskFinished()
    }
}
