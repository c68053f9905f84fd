/*
 * Sends one GET carrying the caller's Range header and turns the response into a ProbeResult. The
 * result holds the final URL after redirects, the validators, the content type, a suggested file
 * name, the total length and range support. HTML responses and statuses other than 206 or 200
 * report no length and no range support. Any error other than cancellation yields a result with
 * only the original URL. The call is tied to the coroutine's Job so that cancellation aborts the
 * blocking request, and that handle is disposed afterwards.
 */
package dev.sollemex.core

import java.net.HttpURLConnection
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Probes a download URL and returns metadata about the remote resource.
 *
 * Uses a ranged GET:
 * - 206 → the server honoured the range; total size is parsed from Content-Range.
 * - 200 → size is taken from Content-Length; range support from Accept-Ranges.
 * - An HTML response is reported without length or range support.
 */
internal suspend fun SegmentDownloader.probe(
    url: String,
    probeRangeHeader: String,
    timeoutMs: Long,
    headers: Map<String, String>,
): SegmentDownloader.ProbeResult = withContext(Dispatchers.IO) {
    val reqBuilder = Request.Builder()
        .url(url)
        .header("Range", probeRangeHeader)
    // header() replaces earlier values, so caller headers can override Range. Accept-Encoding is
    // set last and always ends up as identity, keeping body lengths uncompressed.
    headers.forEach { (k, v) -> reqBuilder.header(k, v) }
    val request = reqBuilder
        .header("Accept-Encoding", "identity")
        .get()
        .build()

    // A positive timeout derives a client that bounds the whole call; zero or a negative value
    // keeps the shared client's settings.
    val callClient = if (timeoutMs > 0) {
        client.newBuilder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
    } else {
        client
    }
    val call = callClient.newCall(request)
    // Cancelling the Job cancels the call, which would otherwise keep blocking in execute().
    val cancelHandle = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
    try {
        call.execute().use { resp: Response ->
            val resolved = resp.request.url.toString()
            val eTag = resp.header("ETag")?.trim()?.takeIf { it.isNotBlank() }
            val lastModified = resp.header("Last-Modified")?.trim()?.takeIf { it.isNotBlank() }
            val contentType = resp.header(
                "Content-Type",
            )?.trim()?.takeIf { it.isNotBlank() }

            // Fall back to the last path segment of `resolved` (URL after redirects).
            val suggested = parseContentDisposition(resp.header("Content-Disposition"))
                ?: run {
                    // The query is dropped before the last segment is taken: "/f/a%20b.zip?x=1"
                    // gives "a%20b.zip", which decodes to "a b.zip". A name that fails to decode
                    // is kept raw.
                    val path = resolved.substringBefore('?').substringAfterLast('/')
                    sanitizeFileName(
                        runCatching { URLDecoder.decode(path, "UTF-8") }
                            .getOrElse { path },
                    )
                }

            // This is checked before the status, so even a 200 or 206 HTML page reports no length.
            if (resp.header("Content-Type").orEmpty().contains("text/html", ignoreCase = true)) {
                return@use SegmentDownloader.ProbeResult(
                    length = null,
                    acceptsRanges = false,
                    resolvedUrl = resolved,
                    eTag = eTag,
                    lastModified = lastModified,
                    suggestedFileName = suggested,
                    contentType = contentType,
                )
            }

            when (resp.code) {
                HttpURLConnection.HTTP_PARTIAL -> {
                    val cr = resp.header("Content-Range")
                    // The total is the part after the slash, so "bytes 0-0/5000" gives 5000. A "*"
                    // total or a missing header gives a null length, while ranges are still
                    // reported as supported.
                    val total = cr?.substringAfter('/')?.toLongOrNull()
                    SegmentDownloader.ProbeResult(
                        total,
                        acceptsRanges = true,
                        resolvedUrl = resolved,
                        eTag = eTag,
                        lastModified = lastModified,
                        suggestedFileName = suggested,
                        contentType = contentType,
                    )
                }
                HttpURLConnection.HTTP_OK -> {
                    val len = resp.header("Content-Length")?.toLongOrNull()
                    // A 200 means the range was ignored, so range support depends only on
                    // Accept-Ranges mentioning "bytes".
                    val ar = resp.header("Accept-Ranges") ?: ""
                    SegmentDownloader.ProbeResult(
                        len,
                        acceptsRanges = ar.contains("bytes", ignoreCase = true),
                        resolvedUrl = resolved,
                        eTag = eTag,
                        lastModified = lastModified,
                        suggestedFileName = suggested,
                        contentType = contentType,
                    )
                }
                else -> {
                    SegmentDownloader.ProbeResult(
                        null,
                        acceptsRanges = false,
                        resolvedUrl = resolved,
                        eTag = eTag,
                        lastModified = lastModified,
                        suggestedFileName = suggested,
                        contentType = contentType,
                    )
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SegmentDownloader.ProbeResult(null, false, url)
    } finally {
        runCatching { if (!call.isCanceled()) call.cancel() }
        cancelHandle?.dispose()
    }
}
