/*
 * Measures one diagnostics step: a one-byte reachability probe of a URL, a freshly emptied
 * per-tier directory, and wrappers that pass a connection tier or a concurrent-task tier on to
 * top-level measurement functions.
 */
package dev.sollemex.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 体检的单档测量与预探。整轮扫描见 [sweepConnections]（连接数阶梯）与 [sweepConcurrentTasks]（并发任务数）。
 */
object TurboDiagnostics {
    /**
     * Built lazily from a default TurboConfig, not the user's settings, on the first probe.
     */
    private val client by lazy { HttpClientFactory.build(TurboConfig()) }

    /** 预探 [url]：null 表示可以开测，否则为失败原因。 */
    suspend fun probeAlive(url: String, headers: Map<String, String>): String? = withContext(Dispatchers.IO) {
        // Any thrown exception becomes the failure reason, its message or else its toString.
        runCatching {
            // Asks for a single byte; caller headers are applied after it, so a caller-supplied
            // Range replaces this one.
            val rb = Request.Builder().url(url).header("Range", "bytes=0-0")
            headers.forEach { (k, v) -> rb.header(k, v) }
            client.newCall(rb.build()).execute().use { resp ->
                when {
                    !resp.isSuccessful -> "HTTP ${resp.code}"
                    // An HTML response fails the probe even when the status code is a success.
                    resp.header("Content-Type").orEmpty().contains("text/html", ignoreCase = true) -> "返回 HTML（链接失效/需要 Referer）"
                    else -> null
                }
            }
        }.getOrElse { it.message ?: it.toString() }
    }

    /** [workDir] 下名为 [name] 的空目录（旧的先删）。 */
    internal fun freshTierDir(workDir: File, name: String): File =
        File(workDir, name).apply { deleteRecursively(); mkdirs() }

    internal suspend fun measureTier(
        url: String, headers: Map<String, String>, knownSize: Long, connections: Int, windowMs: Long, workDir: File,
    ): ConnectionTierResult = coroutineScope { measureConnectionTier(workDir, connections, url, headers, knownSize, windowMs) }

    /**
     * The package-qualified name is needed because this member has the same name, so an
     * unqualified call would resolve to itself.
     */
    internal suspend fun measureConcurrent(
        url: String, headers: Map<String, String>, knownSize: Long, taskCount: Int, connectionsPerTask: Int,
        windowMs: Long, workDir: File,
    ): ConnectionTierResult =
        dev.sollemex.core.measureConcurrent(workDir, taskCount, connectionsPerTask, windowMs, url, headers, knownSize)
}
