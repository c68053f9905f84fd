package dev.sollemex.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 连接数阶梯体检 —— 先在 IO 线程做一次预检:预检通过则在 IO 线程逐档执行并收集结果;
 * 预检失败则每个档位直接以失败原因生成结果(经 [onTier] 回调)后返回。
 */
internal suspend fun sweepConnections(
    url: String,
    headers: Map<String, String>,
    tiers: List<Int>,
    onTier: (suspend (ConnectionTierResult) -> Unit)?,
    gapMs: Long,
    knownSize: Long,
    windowMs: Long,
    workDir: File,
): List<ConnectionTierResult> {
    // Filled by runConnectionTierSweep when the probe passes, or by the skip loop below otherwise. With an
    // empty tier list the probe still runs and an empty list is returned.
    val results = ArrayList<ConnectionTierResult>(tiers.size)

    // 预检:返回 null 表示可以开跑,否则为失败原因。
    val firstProbe = withContext(Dispatchers.IO) { probeConnection(url, headers) }
    if (firstProbe == null) {
        withContext(Dispatchers.IO) {
            runConnectionTierSweep(
                tiers, results, onTier, gapMs, url, headers,
                knownSize, windowMs, workDir,
            )
        }
    } else {
        // 预检失败:每个档位直接以失败原因出结果。
        val reason = "未开始：$firstProbe"
        for (n in tiers) {
            // Every numeric field is zero, so only the reason shows that this tier never ran.
            val skipped = ConnectionTierResult(n, 0L, 0L, 0, reason)
            onTier?.invoke(skipped)
            results += skipped
        }
    }
    return results
}
