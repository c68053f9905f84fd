package com.ixsanex.app.data.download

import android.util.Log
import dev.sollemex.core.ConnectionTierResult
import kotlin.jvm.internal.Ref

internal class DiagnoseConcurrentResult(
    private val done: Ref.IntRef,
    private val manager: TurboDownloadManager,
    private val taskCounts: List<Int>,
) {

    operator fun invoke(r: ConnectionTierResult) {
        // The shared counter is bumped before formatting, so the status shows a 1-based count of
        // finished runs out of taskCounts.size.
        done.element++
        manager.diagnoseStatus = String.format(
                "运行中（并发任务）${done.element}/${taskCounts.size}：${r.axisLabel} → %.2f MB/s",
                r.mbPerSec,
        )
        Log.i(TurboDownloadManager.TAG, "并发任务诊断: $r")
    }
}
