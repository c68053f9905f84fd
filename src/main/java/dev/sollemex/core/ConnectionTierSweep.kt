/*
 * Measures each connection count in tiers one after another through TurboDiagnostics.measureTier,
 * adding one result per tier to out and passing it to onTier.
 */
package dev.sollemex.core

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** 按 tiers 逐档实测连接数；单档失败记为零速结果，取消则向上抛出。 */
internal suspend fun runConnectionTierSweep(
    tiers: List<Int>,
    out: MutableList<ConnectionTierResult>,
    onTier: (suspend (ConnectionTierResult) -> Unit)?,
    gapMs: Long,
    url: String,
    headers: Map<String, String>,
    knownSize: Long,
    windowMs: Long,
    workDir: File,
) {
    for (tier in tiers) {
        val tr = try {
            TurboDiagnostics.measureTier(url, headers, knownSize, tier, windowMs, workDir)
        } catch (ce: CancellationException) {
            // This is rethrown ahead of the Throwable catch, so cancelling the coroutine stops the
            // sweep.
            throw ce
        } catch (t: Throwable) {
            // A null message falls back to toString, so the error text is never null.
            ConnectionTierResult(tier, 0L, 0L, 0, t.message ?: t.toString())
        }
        out.add(tr)
        onTier?.invoke(tr)
        // 每档测完后按 gapMs 挂起；首档前无延迟
        if (gapMs > 0) delay(gapMs)
    }
}
