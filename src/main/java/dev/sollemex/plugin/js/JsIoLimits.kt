package dev.sollemex.plugin.js

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Fixed limits on JS-driven I/O, and helpers that read a stream without ever materializing more
 * than a given number of bytes.
 */
internal object JsIoLimits {
    /** Maximum request-body size in bytes. */
    const val MAX_REQUEST_BODY_BYTES: Long = 2L * 1024 * 1024

    /** Maximum number of request headers. */
    const val MAX_HEADER_COUNT: Int = 64

    private const val READ_CHUNK: Int = 8 * 1024

    /**
     * Reads [input] fully, never exceeding [limit] bytes. Throws [JsLimitException] the moment the
     * cap is crossed — we refuse to allocate beyond it.
     */
    @Throws(JsLimitException::class, IOException::class)
    fun readBounded(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(READ_CHUNK)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream, and a zero count also ends the loop.
            if (n <= 0) break
            total += n
            // Checked before writing, so out never holds more than limit bytes. With limit 10, the
            // second 8-byte read brings total to 16 and throws.
            if (total > limit) {
                throw JsLimitException("response exceeds the ${limit}B byte limit")
            }
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    @Throws(JsLimitException::class, IOException::class)
    fun readBoundedText(input: InputStream, limit: Long): String = asBoundedText(readBounded(input, limit))

    /** Decodes [bytes] as UTF-8, rejecting text longer than 4194304 characters. */
    @Throws(JsLimitException::class)
    fun asBoundedText(bytes: ByteArray): String {
        // Malformed UTF-8 is replaced, not rejected, and the cap counts UTF-16 chars, not bytes.
        val text = String(bytes, Charsets.UTF_8)
        if (text.length > 4 * 1024 * 1024) {
            throw JsLimitException(
                "response text exceeds 4194304 characters",
            )
        }
        return text
    }

    class JsLimitException(message: String) : Exception(message)
}
