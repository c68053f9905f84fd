/*
 * Fetches up to len bytes starting at offset start with one ranged GET on the IO dispatcher. It
 * returns the bytes trimmed to what actually arrived, or null when len is not positive, the status
 * is unusable, nothing is read, or any error other than cancellation occurs.
 */
package dev.sollemex.core

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun SegmentDownloader.fetchPrefix(
    len: Int,
    start: Long,
    url: String,
    timeoutMs: Long,
    headers: Map<String, String>,
): ByteArray? = withContext(Dispatchers.IO) {
    if (len <= 0) return@withContext null
    // The range end is inclusive, so start 100 with len 10 requests bytes=100-109.
    val end = start + len - 1
    val rb = Request.Builder()
        .url(url)
        .header("Range", "bytes=$start-$end")
    headers.forEach { (k, v) -> rb.header(k, v) }
    val req = rb.header("Accept-Encoding", "identity").get().build()
    val call = (
        if (timeoutMs > 0) {
            client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        } else {
            client
        }
        )
        .newCall(req)
    try {
        // A 200 is accepted only when start is 0, because the full body then still begins with the
        // wanted bytes.
        call.execute().use { resp ->
            if (
                resp.code != 206 &&
                !(
                    resp.code == 200 && start == 0L
                    )
            ) {
                return@use null
            }
            val body = resp.body ?: return@use null
            val buf = ByteArray(len)
            var read = 0
            body.byteStream().use { ins ->
                while (read < len) {
                    val r = ins.read(buf, read, len - read)
                    if (r <= 0) break
                    read += r
                }
            }
            // A short body gives a shorter array; for example, 4 of 10 bytes gives size 4.
            if (read > 0) buf.copyOf(read) else null
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } finally {
        runCatching {
            if (
                !call.isCanceled()
            ) {
                call.cancel()
            }
        }
    }
}
