/*
 * Runs a whole HLS download on one HTTP client: resolves the playlist, preloads keys into a shared
 * cache, downloads the segments, then shuts the client down.
 */
package dev.sollemex.plugin.hls

import dev.sollemex.core.BackendContext
import dev.sollemex.core.BackendResult
import dev.sollemex.core.TurboHttpClients
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import okhttp3.OkHttpClient

internal suspend fun HlsBackend.downloadBody(context: BackendContext): BackendResult {
    val client = TurboHttpClients.create(context.config)
    return try {
        val parsed = resolvePlaylist(client, context)
        // -1 is reported first, and the real total only arrives once the segments finish.
        context.reportTotalSize(-1L)
        val keyCache = ConcurrentHashMap<URI, CompletableDeferred<ByteArray>>()
        preloadKeys(client, context, parsed.segments, keyCache)
        downloadSegments(client, context, parsed.segments, keyCache)
    } finally {
        // In finally, so the client's threads and pooled connections are freed even when a step
        // throws.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
