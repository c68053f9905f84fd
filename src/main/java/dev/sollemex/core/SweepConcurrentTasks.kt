/*
 * Probes the URL once on the IO dispatcher. A non-null probe result counts as an error, and every
 * task count then gets a not-started result carrying that text. Otherwise runConcurrentTaskSweep
 * measures each count into the same list.
 */
package dev.sollemex.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 测量不同并发任务数下的速度。只预探一次 URL；各档串行执行。*/
internal suspend fun sweepConcurrentTasks(
    url: String, headers: Map<String, String>, taskCounts: List<Int>,
    onTier: (suspend (ConnectionTierResult) -> Unit)?, gapMs: Long, knownSize: Long,
    connectionsPerTask: Int, windowMs: Long, workDir: File,
): List<ConnectionTierResult> {
    val out = mutableListOf<ConnectionTierResult>()
    val probe = withContext(Dispatchers.IO) { TurboDiagnostics.probeAlive(url, headers) }
    if (probe != null) {
        // URL 本身不可用：所有档位直接记为“未开始”并附上预探错误，不再实测。
        for (tasks in taskCounts) {
            val tr = ConnectionTierResult(tasks, 0L, 0L, 0, "未开始：$probe")
            // Here onTier runs before the result is added, the reverse of the order used on the
            // measured path.
            onTier?.invoke(tr); out.add(tr)
        }
        return out
    }
    // 在 IO 线程上逐个并发级别运行
    withContext(Dispatchers.IO) {
        runConcurrentTaskSweep(taskCounts, out, onTier, gapMs, url, headers, knownSize, connectionsPerTask, windowMs, workDir)
    }
    return out
}
