/*
 * Streams a segment's response body into a file, truncating any old content, in 128 KiB chunks and
 * reporting each chunk's size through onBytes. Segments with a byte range must get status 206 and
 * end with the file length equal to the range length.
 */
package dev.sollemex.plugin.hls

import dev.sollemex.core.BackendContext
import java.io.File
import java.io.FileOutputStream
import okhttp3.Response

private suspend fun HlsBackend.writeSegmentResponse(
    response: Response,
    segment: HlsSegment,
    output: File,
    context: BackendContext,
    onBytes: suspend (Long) -> Unit,
) {
    check(response.isSuccessful) { "HLS segment ${segment.index} HTTP ${response.code}" }
    // A 200 here means the server sent the whole resource, not the range.
    check(segment.byteRange == null || response.code == 206) {
        "HLS segment ${segment.index} ignored EXT-X-BYTERANGE"
    }
    val body = response.body ?: error("HLS segment ${segment.index} has no response body")
    FileOutputStream(output, false).use { writer ->
        body.byteStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                ensureBackendActive(context)
                val read = input.read(buffer)
                if (read <= 0) break
                writer.write(buffer, 0, read)
                onBytes(read.toLong())
            }
        }
    }
    // Only the length is checked; a short or long body fails after being written.
    segment.byteRange?.let { required ->
        check(output.length() == required.length) {
            "HLS segment ${segment.index} byte range size mismatch: expected ${required.length}, got ${output.length()}"
        }
    }
}
