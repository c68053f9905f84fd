/*
 * Reads a successful response's whole body into memory, reports its byte count to the context's
 * throttle, then returns it.
 */
package dev.sollemex.plugin.hls

import dev.sollemex.core.BackendContext
import java.net.URI
import okhttp3.Response

private suspend fun fetchBytes(
    response: Response,
    uri: URI,
    context: BackendContext,
): ByteArray {
    check(response.isSuccessful) { "HLS resource $uri HTTP ${response.code}" }
    val body = response.body ?: error("HLS resource $uri has no response body")
    val bytes = body.bytes()
    // Throttling happens after the full download.
    context.throttle(bytes.size.toLong())
    return bytes
}
