/*
 * Caps how many segment downloads run at once: each call suspends until it gets a permit from the
 * shared semaphore, then runs the retrying segment download and returns the permit whether that
 * finishes or throws.
 */
package dev.sollemex.plugin.hls

import dev.sollemex.core.BackendContext
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient

@Suppress("LongParameterList")
internal suspend fun HlsBackend.downloadSegmentGated(
    semaphore: Semaphore,
    client: OkHttpClient,
    context: BackendContext,
    segmentsDir: File,
    segment: HlsSegment,
    keyCache: ConcurrentHashMap<URI, CompletableDeferred<ByteArray>>,
    activeConnections: AtomicInteger,
    progressBytes: AtomicLong,
) {
    semaphore.acquire()
    try {
        downloadSegmentWithRetry(client, context, segmentsDir, segment, keyCache, activeConnections, progressBytes)
    } finally {
        // Releasing in finally keeps a failed segment from holding its permit forever.
        semaphore.release()
    }
}
