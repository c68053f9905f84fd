/*
 * Downloads all playlist segments in parallel into one work subdirectory and returns their part
 * files with the summed size. One coroutine is started per segment, the semaphore limits how many
 * download at once, and the shared counters carry live connection and byte progress.
 */
package dev.sollemex.plugin.hls

import dev.sollemex.core.BackendContext
import dev.sollemex.core.BackendResult
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient

@Suppress("LongParameterList")
internal suspend fun HlsBackend.fetchSegments(
    scope: CoroutineScope,
    context: BackendContext,
    segments: List<HlsSegment>,
    client: OkHttpClient,
    keyCache: ConcurrentHashMap<URI, CompletableDeferred<ByteArray>>,
): BackendResult {
    val segmentsDir = File(context.workDir, "hls-segments").also { it.mkdirs() }
    val maxConn = context.request.connectionsOverride
        ?: context.config.maxConnectionsPerTask
    // The request override wins over the config value, and either is clamped, so 0 gives 1 permit
    // and 1000 gives 256.
    val semaphore = Semaphore(maxConn.coerceIn(1, 256))
    val activeConnections = AtomicInteger(0)
    // Progress is seeded from completedBytes over the segment directory before any download
    // starts.
    val progressBytes = AtomicLong(completedBytes(segmentsDir, segments))
    context.reportProgress(progressBytes.get(), 0)

    // awaitAll rethrows a failure, so the result below is only built once every segment has
    // completed.
    segments
        .map { segment ->
            scope.async {
                downloadSegmentGated(
                    semaphore,
                    client,
                    context,
                    segmentsDir,
                    segment,
                    keyCache,
                    activeConnections,
                    progressBytes,
                )
            }
        }.awaitAll()

    val paths = segments.map { segmentPart(segmentsDir, it.index) }
    // The final size is measured from the part files on disk, not from the progress counter.
    val totalBytes = paths.sumOf { it.length() }
    context.reportTotalSize(totalBytes)
    context.reportProgress(totalBytes, 0)
    return BackendResult(paths, totalBytes)
}
