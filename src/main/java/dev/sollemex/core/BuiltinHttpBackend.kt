/*
 * Downloads HTTP(S) URLs for the engine in steps: a one-byte range probe, a check of any existing
 * first part against the remote start, reporting of size and metadata, optional warm-up, then
 * segmented work through SegmentScheduler. When ranges aren't offered, the size is unknown, or the
 * scheduler asks for it, it deletes the parts and streams the whole file into 0.part. A child
 * coroutine cancels the task's HTTP calls when the scope is cancelled. The finally block removes
 * the task's entries from the downloader's maps.
 */
package dev.sollemex.core

import dev.sollemex.core.SegmentScheduler.Outcome
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 内置 HTTP(S) 后端：探测 → 预热 → 多连接分块下载；服务器不支持 Range（或分块时忽略 Range）就单流下载。
 * 交回按起点排好的分块文件，由引擎合并。
 */
class BuiltinHttpBackend internal constructor(private val downloader: SegmentDownloader) : DownloadBackend {
    override val name: String = "http"

    override fun supports(request: DownloadRequest): Boolean =
        request.url.startsWith("http://", ignoreCase = true) || request.url.startsWith("https://", ignoreCase = true)

    override suspend fun download(context: BackendContext): BackendResult = coroutineScope {
        val id = context.taskId
        val req = context.request
        // Created up front because both the first-part check and the scheduler read and write part
        // files here.
        val dir = context.workDir.apply { mkdirs() }
        // 暂停/取消时立刻掐断本任务阻塞中的请求
        val breaker = launch { try { awaitCancellation() } finally { downloader.cancelCalls(id) } }
        try {
            val t0 = System.currentTimeMillis()
            // Asking for bytes=0-0 shows whether ranges are honoured while transferring almost
            // nothing.
            val probe = downloader.probe(req.url, "bytes=0-0", PROBE_TIMEOUT_MS, req.headers)
            // When the probe gives no length, the caller's expected size is used. If that is also
            // zero or less, download falls back to a single stream.
            val total = probe.length ?: req.expectedSizeBytes
            var url = probe.resolvedUrl
            // Weak ETags (prefixed "W/") are skipped, so Last-Modified is used instead. The value
            // is null when neither header is present.
            val ifRange = probe.eTag?.takeUnless { it.startsWith("W/") } ?: probe.lastModified
            var note = ""
            // 没有 ETag/Last-Modified 可做 If-Range 时，拿远端开头与本地首块比对，内容变了就从头下
            val first = File(dir, "0.part")
            // At most 4096 bytes are compared. A 1000-byte 0.part is compared over all 1000 bytes,
            // and a 1 MB one over its first 4096.
            if (ifRange == null && probe.acceptsRanges && first.length() > 0) {
                val n = minOf(first.length(), 4096L).toInt()
                val local = ByteArray(n).also { b -> RandomAccessFile(first, "r").use { it.readFully(b) } }
                val remote = downloader.fetchPrefix(n, 0L, url, PROBE_TIMEOUT_MS, req.headers)
                // A null prefix (fetch failed) counts as a match, so resuming goes on. Only a
                // differing prefix wipes the directory.
                note = if (remote != null && !remote.contentEquals(local)) {
                    dir.listFiles()?.forEach { it.delete() }
                    "远端内容已变，从头下载"
                } else {
                    "续传：首块前缀一致"
                }
            }
            if (total > 0) context.reportTotalSize(total)
            context.reportMetadata(
                probe.suggestedFileName, probe.contentType, probe.eTag, probe.lastModified,
                System.currentTimeMillis() - t0, note, probe.acceptsRanges, url,
            )
            val conns = context.config.connections
            // Both range support and a known positive size are needed before any segment can be
            // planned.
            val segmented = probe.acceptsRanges && total > 0
            if (segmented && context.config.warmUp) {
                downloader.warmUp(conns, WARM_UP_TIMEOUT_MS, url, id, req.headers)
                // Warm-up may follow a redirect; its resolved URL replaces the probe's for every
                // later request.
                url = downloader.resolvedUrlByTask[id] ?: url
            }
            // Starts at 1, so progress reports before the scheduler's first update show one
            // connection.
            val active = AtomicInteger(1)
            val outcome = if (!segmented) Outcome.NeedWholeFallback else {
                // Seeded with bytes already on disk, so the first throttle call counts only newly
                // downloaded bytes.
                val reported = AtomicLong(dir.listFiles().orEmpty().sumOf { it.length() })
                SegmentScheduler(context.config, downloader).runSegments(
                    dir, conns, total, { active.set(it) }, { context.isActive }, id, url, req.headers, ifRange,
                    { _, _ -> },
                ) { now, _ ->
                    context.throttle(now - reported.getAndSet(now))
                    context.reportProgress(now, active.get())
                }
            }
            when (outcome) {
                is Outcome.Failed -> {
                    // When the task is being cancelled, this throws CancellationException instead
                    // of reporting the failure as an IOException.
                    ensureActive()
                    throw IOException(outcome.reason)
                }
                // The parts come back ordered by start offset, ready for the engine to join.
                Outcome.Completed -> BackendResult(SegmentScheduler.orderedParts(dir), total)
                Outcome.NeedWholeFallback -> {
                    // 单流从头下：清掉分块目录里的旧分段
                    dir.listFiles()?.forEach { it.delete() }
                    val out = File(dir, "0.part")
                    var got = 0L
                    val whole = DownloadWholeTask(out, url, downloader, id, req.headers, total, onBytes = { n ->
                        got += n
                        context.throttle(n)
                        context.reportProgress(got, 1)
                    })
                    // A false result reports how many bytes had arrived, which helps tell a stall
                    // apart from an early drop.
                    if (!whole(this)) throw IOException("单流下载中断（已收 $got 字节）")
                    BackendResult(listOf(out), out.length())
                }
            }
        } finally {
            // Stopping the breaker here keeps its finally from running cancelCalls again after a
            // normal finish; that happens only if cancelled.
            breaker.cancel()
            downloader.resolvedUrlByTask.remove(id)
            downloader.activeCalls.remove(id)
        }
    }

    private companion object {
        const val PROBE_TIMEOUT_MS = 15_000L
        const val WARM_UP_TIMEOUT_MS = 5_000L
    }
}
