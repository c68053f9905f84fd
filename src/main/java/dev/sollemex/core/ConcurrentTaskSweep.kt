/*
 * Measures each concurrent-task count in turn through TurboDiagnostics.measureConcurrent, appends
 * every outcome to the shared out list and reports it through onTier.
 */
package dev.sollemex.core

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** 按 taskCounts 逐档实测多任务并发；单档失败记为零速结果，取消则向上抛出。*/
internal suspend fun runConcurrentTaskSweep(
    taskCounts: List<Int>, out: MutableList<ConnectionTierResult>,
    onTier: (suspend (ConnectionTierResult) -> Unit)?, gapMs: Long,
    url: String, headers: Map<String, String>, knownSize: Long,
    connectionsPerTask: Int, windowMs: Long, workDir: File,
) {
    for (tasks in taskCounts) {
        // The CancellationException catch comes first, so a cancellation is never recorded as a
        // failed tier.
        val tr = try { TurboDiagnostics.measureConcurrent(url, headers, knownSize, tasks, connectionsPerTask, windowMs, workDir) }
                 catch (ce: CancellationException) { throw ce }
                 catch (t: Throwable) { ConnectionTierResult(tasks, 0L, 0L, 0, t.message ?: t.toString()) }
        // Each result is in out before onTier runs, and exceptions thrown by onTier are not caught
        // here.
        out.add(tr); onTier?.invoke(tr)
        if (gapMs > 0) delay(gapMs)
    }
}
