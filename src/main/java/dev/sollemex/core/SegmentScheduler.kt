package dev.sollemex.core

import java.io.File
import java.io.RandomAccessFile
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/** 分块调度器：持有配置与下载器，主循环见 [runSegments]。每个分段落在 chunkDir 下的 `<start>.part`。 */
internal class SegmentScheduler(val config: TurboConfig, val downloader: SegmentDownloader) {

    /** 闭区间 [start, end]；尾部协助会缩短 [end]。 */
    class Segment(val start: Long, @Volatile var end: Long) {
        @Volatile var attempts = 0
        @Volatile var throttleAttempts = 0
        @Volatile var splits = 0
        val length: Long get() = end - start + 1
        fun file(dir: File): File = File(dir, "$start.part")
    }

    sealed interface Outcome {
        data object Completed : Outcome
        data object NeedWholeFallback : Outcome
        data class Failed(val reason: String) : Outcome
    }

    // 看门狗：有活却 stallTimeoutMs 没有新字节，掐断本任务的请求让分段走失败重试；停滞超过 maxRetries 次记为失败
    suspend fun watchdogLoop(
        isActive: () -> Boolean, fallback: AtomicBoolean, downloaded: AtomicLong, inFlight: AtomicInteger,
        stallCount: AtomicInteger, failure: AtomicReference<String?>, taskId: Long,
        queueLock: Any, queue: PriorityQueue<Segment>,
    ) {
        var last = downloaded.get()
        var since = System.currentTimeMillis()
        while (isActive() && !fallback.get()) {
            delay(500L)
            val now = System.currentTimeMillis()
            val bytes = downloaded.get()
            val waiting = inFlight.get() > 0 || synchronized(queueLock) { queue.isNotEmpty() }
            if (bytes != last || !waiting) {
                last = bytes
                since = now
                continue
            }
            if (now - since < config.stallTimeoutMs) continue
            since = now
            downloader.cancelCalls(taskId)
            if (stallCount.incrementAndGet() > config.maxRetries) {
                failure.compareAndSet(null, "下载停滞超过 ${config.stallTimeoutMs / 1000}s，已 ${stallCount.get()} 次")
                return
            }
        }
    }

    // 每秒：把吞吐窗口交给自适应控制；有字节在流动时解除限流退避，否则按慢启动继续爬坡
    suspend fun rampLoop(
        downloaded: AtomicLong, isActive: () -> Boolean, fallback: AtomicBoolean,
        controller: AdaptiveConcurrencyController?, backoffActive: AtomicBoolean,
        queueLock: Any, queue: PriorityQueue<Segment>,
        observeThroughput: (Long, Int) -> Unit, rampUpIfHealthy: () -> Unit,
    ) {
        var last = downloaded.get()
        while (isActive() && !fallback.get()) {
            delay(1000L)
            if (controller != null) observeThroughput(System.nanoTime(), synchronized(queueLock) { queue.size })
            val bytes = downloaded.get()
            if (bytes > last && !backoffActive.compareAndSet(true, false)) rampUpIfHealthy()
            last = bytes
        }
    }

    /** 检查分块文件是否覆盖 [0, total)；返回 (是否完整, 缺失区间)。 */
    fun verifyCoverage(chunkDir: File, total: Long): Pair<Boolean, List<LongRange>> {
        val missing = ArrayList<LongRange>()
        var cursor = 0L
        for ((start, f) in partFiles(chunkDir)) {
            if (start > cursor) missing += cursor until start
            cursor = maxOf(cursor, start + f.length())
        }
        if (cursor < total) missing += cursor until total
        return missing.isEmpty() to missing
    }

    companion object {
        /** 限流（429/503）重试预算：普通重试的两倍，至少 6 次。 */
        fun throttleBudget(maxRetries: Int): Int = maxOf(6, maxRetries * 2)

        fun partFiles(dir: File): List<Pair<Long, File>> = dir.listFiles().orEmpty()
            .mapNotNull { f -> f.name.takeIf { it.endsWith(".part") }?.removeSuffix(".part")?.toLongOrNull()?.let { it to f } }
            .sortedBy { it.first }

        /**
         * 按起点排好、首尾相接的分块文件。被前面完整覆盖的残段（上次切分留下的）丢弃；
         * 与前一块部分重叠时把前一块截到后一块的起点。
         */
        fun orderedParts(dir: File): List<File> {
            val out = ArrayList<Pair<Long, File>>()
            var cursor = 0L
            for ((start, f) in partFiles(dir)) {
                val end = start + f.length()
                if (end <= cursor) continue
                val prev = out.lastOrNull()
                if (prev != null && start < cursor) RandomAccessFile(prev.second, "rw").use { it.setLength(start - prev.first) }
                out += start to f
                cursor = end
            }
            return out.map { it.second }
        }
    }
}
