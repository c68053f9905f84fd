package dev.sollemex.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 分段下载器：分段与整流请求走 [streamClient]，探测、预热等元数据请求走 [client]。
 * 进行中的请求按任务登记在 [activeCalls]，暂停/停滞时可一并掐断。
 */
internal class SegmentDownloader(
    private val segmentClient: () -> OkHttpClient,
    private val metadataClient: () -> OkHttpClient,
    val bufferSizeProvider: () -> Int,
) {
    data class ProbeResult(
        val length: Long?,
        val acceptsRanges: Boolean,
        val resolvedUrl: String,
        val eTag: String? = null,
        val lastModified: String? = null,
        val suggestedFileName: String? = null,
        val contentType: String? = null,
    )

    val client: OkHttpClient get() = metadataClient()
    val streamClient: OkHttpClient get() = segmentClient()
    val activeCalls = ConcurrentHashMap<Long, MutableSet<Call>>()
    /** 预热时学到的重定向后地址。 */
    val resolvedUrlByTask = ConcurrentHashMap<Long, String>()

    fun cancelCalls(taskId: Long) {
        activeCalls[taskId]?.forEach { it.cancel() }
    }

    /**
     * 把 [start]..end() 追加写进 [file]（已有的字节即续传起点）。end() 随时可能被尾部协助缩短，
     * 写过头的部分最后截掉。
     */
    suspend fun downloadSegment(
        taskId: Long,
        url: String,
        start: Long,
        end: () -> Long,
        file: File,
        headers: Map<String, String>,
        onBytes: suspend (Long) -> Unit,
        ifRange: String?,
        bufferSize: Int,
    ): SegmentResult {
        var pos = start + file.length()
        if (pos > end()) {
            truncate(file, end() - start + 1)
            return SegmentResult.OK
        }
        val rb = Request.Builder().url(url).header("Range", "bytes=$pos-${end()}")
        headers.forEach { (k, v) -> rb.header(k, v) }
        if (ifRange != null) rb.header("If-Range", ifRange)
        val call = streamClient.newCall(rb.header("Accept-Encoding", "identity").get().build())
        val calls = activeCalls.getOrPut(taskId) { ConcurrentHashMap.newKeySet() }
        calls.add(call)
        return try {
            call.execute().use { resp ->
                when (resp.code) {
                    206 -> Unit
                    // 200 即服务器忽略了 Range（或 If-Range 不匹配）
                    200 -> return SegmentResult.RANGE_IGNORED
                    401, 403, 410 -> return SegmentResult.AUTH_EXPIRED
                    429, 503 -> return SegmentResult.THROTTLED
                    else -> return SegmentResult.FAILED
                }
                val from = resp.header("Content-Range")?.substringAfter("bytes ")?.substringBefore('-')?.trim()?.toLongOrNull()
                if (from != null && from != pos) return SegmentResult.RANGE_IGNORED
                val body = resp.body ?: return SegmentResult.FAILED
                FileOutputStream(file, true).use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(bufferSize.coerceAtLeast(8 * 1024))
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val room = end() - pos + 1
                            if (room <= 0) break
                            val n = input.read(buf, 0, minOf(buf.size.toLong(), room).toInt())
                            if (n < 0) break
                            out.write(buf, 0, n)
                            pos += n
                            onBytes(n.toLong())
                        }
                    }
                }
                truncate(file, end() - start + 1)
                if (pos > end()) SegmentResult.OK else SegmentResult.FAILED
            }
        } catch (e: IOException) {
            // 暂停/取消掐断的请求按取消处理，不算失败
            currentCoroutineContext().ensureActive()
            SegmentResult.FAILED
        } finally {
            calls.remove(call)
        }
    }

    private fun truncate(file: File, length: Long) {
        if (file.length() > length) FileOutputStream(file, true).use { it.channel.truncate(length) }
    }
}
