/*
 * Fetches a whole remote file with one streaming HTTP GET and writes it into outFile from offset
 * zero. Every chunk written is reported through onBytes. While the request runs, it is registered
 * in the downloader's activeCalls under taskId, and a completion hook on the coroutine's Job
 * cancels it. Both links are removed in finally, whatever the outcome. When total is positive,
 * writing stops at total bytes and success means all of them arrived. Otherwise any stream that
 * ends normally counts as complete.
 */
package dev.sollemex.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

import okhttp3.Request

/**
 * 单流下载整个文件到 outFile，返回是否下载完整。
 */
internal class DownloadWholeTask(
    private val outFile: File,
    private val url: String,
    private val downloader: SegmentDownloader,
    private val taskId: Long,
    private val headers: Map<String, String>,
    private val total: Long,
    private val onBytes: suspend (Long) -> Unit
) {

    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        if (outFile.length() > 0L) {
            // 单线程模式直接从头写，避免旧数据残留
            outFile.delete()
        }
        val builder = Request.Builder().url(url)
        // Caller headers go first because header() replaces earlier values, so the Accept-Encoding
        // set below always wins.
        headers.forEach { (k, v) -> builder.header(k, v) }
        // 关闭压缩，按原始字节写入
        builder.header("Accept-Encoding", "identity")
        val request = builder.get().build()
        val call = downloader.streamClient.newCall(request)
        // Keeps one concurrent set of calls per task, so other code can cancel every live request
        // of a task.
        val calls = downloader.activeCalls.getOrPut(taskId) {
            ConcurrentHashMap.newKeySet()
        }
        calls.add(call)
        @OptIn(InternalCoroutinesApi::class)
        val handle = scope.coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) { call.cancel() }
        return try {
            call.execute().use { resp ->
                val ct = resp.header("Content-Type").orEmpty()
                // HTML is checked before the status code, so an HTML error page reports the HTML
                // message. Both exceptions propagate to the caller rather than returning false.
                if (ct.contains("text/html", ignoreCase = true)) {
                    throw IllegalStateException("下载失败：返回 HTML（链接失效/需要 Referer）")
                }
                if (!resp.isSuccessful) {
                    throw IllegalStateException("下载失败 HTTP ${resp.code}")
                }
                // A missing body gives false without opening the file.
                val body = resp.body ?: return false
                val targetBytes = if (total > 0) total else -1L
                var downloadedBytes = 0L
                RandomAccessFile(outFile, "rw").use { raf ->
                    raf.seek(0L)
                    body.byteStream().use { input ->
                        val buffer = ByteArray(max(downloader.bufferSizeProvider().toInt(), 8 * 1024))
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            val writeLen = if (targetBytes < 0) {
                                read.toLong()
                            } else {
                                // E.g. with total 100, 96 already written and 8192 read, only 4
                                // bytes are written and the loop then stops below.
                                minOf(read.toLong(), targetBytes - downloadedBytes)
                            }
                            if (writeLen <= 0) break
                            raf.write(buffer, 0, writeLen.toInt())
                            downloadedBytes += writeLen
                            // Receives this chunk's length, not the running total.
                            onBytes(writeLen)
                            if (targetBytes > 0 && downloadedBytes >= targetBytes) break
                        }
                    }
                }
                // A stream ending early, e.g. 90 of 100 bytes, gives false.
                if (total > 0) downloadedBytes >= total else true
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is never turned into false.
            throw e
        } catch (e: IOException) {
            if (!scope.isActive) {
                // An IOException after the scope stopped usually comes from the cancel hook, so it
                // is reported as cancellation. Other I/O errors return false, and any bytes
                // already written stay in the file.
                throw CancellationException("canceled").apply { initCause(e) }
            }
            false
        } finally {
            // Only the call is removed; the task's set stays in activeCalls.
            downloader.activeCalls[taskId]?.remove(call)
            handle?.dispose()
        }
    }

}
