/*
 * Pre-opens connections to a download URL before segment downloads begin. warmUp sends one probe
 * first so that any redirect target lands in the downloader's resolvedUrlByTask map. It then fires
 * the remaining probes in parallel against that resolved URL. Each probe asks for a single byte
 * with identity encoding, drains the body and swallows any failure.
 */
package dev.sollemex.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun SegmentDownloader.warmUp(
    connections: Int,
    timeoutMs: Long,
    url: String,
    taskId: Long?,
    headers: Map<String, String>,
) = coroutineScope {
    // Clamps the probe count to 1..32, so 50 gives 32 probes and 0 gives 1.
    val warmTarget = connections.coerceIn(1, 32)
    val warmClient = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
    // Runs alone and first so that the redirect it records is read just below.
    warmOnce(warmClient, headers, taskId, this@warmUp, url)

    val finalUrl = if (taskId != null) {
        resolvedUrlByTask[taskId] ?: url
    } else {
        url
    }

    (1 until warmTarget).map {
        async(Dispatchers.IO) {
            warmOnce(warmClient, headers, taskId, this@warmUp, finalUrl)
        }
    }.awaitAll()

    Unit
}

// Fetches the first byte of the target and records the final URL after redirects for the task.
internal suspend fun warmOnce(
    client: OkHttpClient,
    headers: Map<String, String>,
    taskId: Long?,
    downloader: SegmentDownloader,
    target: String,
) = withContext(Dispatchers.IO) {
    runCatching {
        val builder = Request.Builder()
            .url(target)
            .header("Range", "bytes=0-0")
        headers.forEach { (name, value) -> builder.header(name, value) }
        val req = builder.header("Accept-Encoding", "identity")
            .get()
            .build()
        val call = client.newCall(req)
        try {
            call.execute().use { resp ->
                if (taskId != null && (resp.isSuccessful || resp.code == 416)) {
                    // A 416 also counts, since an empty resource cannot satisfy the one-byte range
                    // yet still reveals the redirected URL.
                    val usedUrl = resp.request.url.toString()
                    if (usedUrl != target) {
                        downloader.resolvedUrlByTask[taskId] = usedUrl
                    }
                }
                resp.body?.byteStream()?.use { it.readBytes() }
            }
        } finally {
            if (!call.isCanceled()) {
                runCatching { call.cancel() }
            }
        }
    }
}
