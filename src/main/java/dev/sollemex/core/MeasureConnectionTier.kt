package dev.sollemex.core

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Measures one `concurrentConnections` tier by downloading [url] until `windowMs` has passed or the
 * download completes, and reports the bytes downloaded over the measured interval.
 *
 * Each tier builds its own [TurboClient] in its own fresh directory. The client is shut down and the
 * temp destination and directory are deleted before the result returns.
 */
internal suspend fun CoroutineScope.measureConnectionTier(
    workDir: File,
    connections: Int,
    url: String,
    headers: Map<String, String>,
    knownSize: Long,
    windowMs: Long,
): ConnectionTierResult {
    val tierDir = TurboDiagnostics.freshTierDir(workDir, "conn$connections")
    val dest = File.createTempFile("sollemex-diag", ".bin", tierDir).apply { deleteOnExit() }
    val client = TurboClient(
        TurboConfig(
            maxConcurrentDownloads = 1,
            connections = connections,
            storeDirectory = tierDir,
            restoreOnStart = false,
            autoResume = false,
        ),
    )
    val lastBytes = AtomicLong(0L)
    // -1 marks no progress seen; it is clamped to 0 when read.
    val firstBytes = AtomicLong(-1L)
    val peak = AtomicInteger(0)
    // 0 means not finished; awaitAndStamp sets a positive wall-clock time.
    val finishedAt = AtomicLong(0L)
    val start = System.currentTimeMillis()
    var id: Long = -1L
    var collectJob: Job? = null
    var awaitJob: Job? = null
    try {
        id = client.submit(
            DownloadRequest(
                url = url,
                destination = dest,
                headers = headers,
                expectedSizeBytes = knownSize,
            ),
        )
        collectJob = launch { collectProgress(client, firstBytes, lastBytes, peak) }
        awaitJob = launch { awaitAndStamp(client, finishedAt, id) }

        // Polls every 200 ms, so the window can overrun by up to one poll interval.
        while (true) {
            val elapsed = System.currentTimeMillis() - start
            if (elapsed >= windowMs || finishedAt.get() > 0L) break
            delay(200L)
        }
        val completed = finishedAt.get() > 0L
        val elapsedMs = if (completed) {
            (finishedAt.get() - start).coerceAtLeast(1L)
        } else {
            System.currentTimeMillis() - start
        }
        // Stops the transfer at window end, so a tier never runs past its measurement.
        client.cancel(id)
        val initialBytes = firstBytes.get().coerceAtLeast(0L)
        return ConnectionTierResult(
            connections = connections,
            bytesDownloaded = (lastBytes.get() - initialBytes).coerceAtLeast(0L),
            elapsedMs = elapsedMs,
            peakConnections = peak.get(),
            initialBytes = initialBytes,
            completed = completed,
            windowMs = windowMs,
        )
    } finally {
        // Runs even if submit throws; each cleanup is isolated so one failure does not skip the
        // rest.
        awaitJob?.cancel()
        collectJob?.cancel()
        runCatching { client.shutdown() }
        // Reclaim this tier's temp destination and store directory.
        runCatching { dest.delete() }
        runCatching { tierDir.deleteRecursively() }
    }
}
