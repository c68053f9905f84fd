/*
 * Fetches a URL through one shared client and returns status, UTF-8 body, final URL, Location and
 * lowercased headers as a TextResult. getText returns null instead of throwing when building the
 * request raises IllegalArgumentException or the call raises IOException. The body is read in 8 KB
 * chunks until it ends or passes maxBytes. The two user-agent strings are constants that callers
 * can put in their headers.
 */
package dev.sollemex.plugin.parser

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import mh.b0_2
import mh.h0_2
import mh.y_2
import mh.z_2

/**
 * 平台解析器使用的 HTTP 助手。
 * 响应以字节形式读入（带上限），然后按 UTF-8 解码。
 */
object ParserHttp {

    const val UA_MOBILE_SAFARI =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1"
    const val UA_CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36"

    /**
     * Default cap for getText: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    const val DEFAULT_MAX_BYTES = 8 * 1024 * 1024L // 8 MB

    /**
     * Built on first use, with time limits of 8, 10 and 15 seconds, and reused by every getText
     * call.
     */
    private val client: z_2 by lazy {
        val builder = y_2()
        builder.b(8L, TimeUnit.SECONDS)
        builder.e(10L, TimeUnit.SECONDS)
        builder.a(15L, TimeUnit.SECONDS)
        builder.h = false
        builder.i = false
        builder.f = true
        z_2(builder)
    }

    data class TextResult(
        val ok: Boolean,
        val status: Int,
        val body: String,
        val finalUrl: String,
        val location: String?,
        val headers: Map<String, String>,
    )

    fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        maxBytes: Long = DEFAULT_MAX_BYTES,
    ): TextResult? {
        val request = try {
            b0_2().apply {
                f(url)
                headers.forEach { (k, v) -> c(k, v) }
                b()
            }.a()
        } catch (e: IllegalArgumentException) {
            return null
        }
        return try {
            // use closes the response once the TextResult is built, even if reading fails.
            client.b(request).f().use { response ->
                val body = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                var total = 0L
                response.j0?.h()?.use { input ->
                    // 超过上限后停止读取，只保留上限内的字节
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        // total is raised before the write, so the chunk that crosses the cap is
                        // dropped whole; with maxBytes 10 and a first read of 8192 bytes, 8192 >
                        // 10 and the body stays empty.
                        if (total > maxBytes) break
                        body.write(buffer, 0, n)
                    }
                }
                // Keys are lowercased, so names that differ only in case collapse into one entry,
                // and names whose lookup gives null are skipped.
                val finalHeaders = buildMap {
                    response.i0.c().forEach { name ->
                        h0_2.h(name, response)?.let { v -> put(name.lowercase(), v) }
                    }
                }
                TextResult(
                    ok = response.r(),
                    status = response.g0,
                    body = body.toByteArray().toString(Charsets.UTF_8),
                    finalUrl = response.X.a.i,
                    location = h0_2.h("Location", response),
                    headers = finalHeaders,
                )
            }
        } catch (e: IOException) {
            null
        }
    }
}
