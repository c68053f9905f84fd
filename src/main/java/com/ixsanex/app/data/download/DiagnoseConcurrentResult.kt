package com.ixsanex.app.data.download

import android.util.Log
import dev.sollemex.core.ConnectionTierResult
import kotlin.jvm.internal.Ref

internal class DiagnoseConcurrentResult(done: Ref.IntRef, manager: TurboDownloadManager, taskCounts: List<Int>) {
    private val done1: Ref.IntRef = done
    private val manager1: TurboDownloadManager = manager
    private val taskCounts1: List<Int> = taskCounts

    operator fun invoke(r: ConnectionTierResult) {
        // The shared counter is bumped before formatting, so the status shows a 1-based count of
        // finished runs out of taskCounts1.size.
        done1.element++
        val s = String.format(
                "运行中（并发任务）${done1.element}/${taskCounts1.size}：${r.axisLabel} → %.2f MB/s",
                r.mbPerSec,
        )
        manager1.diagnoseStatus = s
        Log.i("IxsaNex-DL", "并发任务诊断: $r")
    }
}
