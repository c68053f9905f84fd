/*
 * Splits a download of total bytes into contiguous segments, counts bytes already present in each
 * segment's chunk file from an earlier run, and queues the rest in start order for concurrent
 * SegmentWorker coroutines. Workers share the queue, progress counters and concurrency state
 * through atomics and local functions passed by reference. The queue is guarded by queueLock and
 * the throughput window by controlLock. An adapter coroutine, and a watchdog when a stall timeout
 * is set, run beside the workers and are cancelled once all workers end. The result is then picked
 * from the shared flags in a fixed order, with a coverage check of the chunk files last.
 */
package dev.sollemex.core

import dev.sollemex.core.SegmentScheduler.Outcome
import dev.sollemex.core.SegmentScheduler.Segment
import java.io.File
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 分块调度器的主运行逻辑。*/
internal suspend fun SegmentScheduler.runSegments(
    chunkDir: File,
    connections: Int,
    total: Long,
    onConnections: (Int) -> Unit,
    isActive: () -> Boolean,
    taskId: Long,
    url: String,
    headers: Map<String, String>,
    ifRange: String?,
    onSegmentDone: suspend (Long, File) -> Unit,
    onBytes: suspend (Long, Long) -> Unit
): Outcome = coroutineScope {
    chunkDir.mkdirs()

    // 并发上限：请求的连接数限制在 1..256，并受每主机最大连接数约束；调度器并行度多留 4 个
    val maxConnections = if (config.maxConnectionsPerHost <= 0) Int.MAX_VALUE else config.maxConnectionsPerHost
    // For example, 300 requested with a per-host limit of 16 becomes 256 and then 16; a
    // non-positive per-host limit means no limit.
    val conns = connections.coerceIn(1, 256).coerceAtMost(maxConnections).coerceAtLeast(1)
    // The conns workers, the watchdog and the adapter all run on this dispatcher.
    val dispatcher = Dispatchers.IO.limitedParallelism(conns + 4)

    // 分段大小：目标段数 = 连接数 × 每连接段数（受每任务最大段数限制），段大小介于最小段与块大小之间
    val maxSegs = if (config.maxSegmentsPerTask <= 0) Long.MAX_VALUE else config.maxSegmentsPerTask.toLong()
    // With 8 connections and 4 segments per connection the target is 32 segments, unless the
    // per-task cap is lower.
    val targetSegs = (conns * config.segmentsPerConnection.coerceIn(1, 64)).toLong().coerceAtMost(maxSegs)
    val block = config.blockSize.coerceAtLeast(1L)
    // With a 1 MiB minimum, 10 MiB total and 8 connections, total/conns is 1.25 MiB, so minSeg is
    // 1 MiB; it never exceeds the block size.
    val minSeg = minOf(config.minSegmentSize, maxOf(1L, total / conns)).coerceAtMost(block)
    // Continuing the example, 10 MiB / 32 is 320 KiB, which is kept at or below the block size and
    // then raised to minSeg, giving 1 MiB.
    val ideal = (if (targetSegs > 0) total / targetSegs else total).coerceIn(1L, block).coerceAtLeast(minSeg)

    val segments = ArrayList<Segment>()
    var s = 0L
    // Segments are inclusive [start, end] ranges. With total 10 and ideal 4 this yields 0-3, 4-7
    // and 8-9, the last one short. A total of zero yields no segments.
    while (s < total) {
        val e = minOf(s + ideal - 1, total - 1)
        segments.add(Segment(s, e))
        s = e + 1
    }

    // 断点续传：已完整的块直接计入进度；未完成的块入队，已有部分计入进度
    val downloaded = AtomicLong(0)
    val queue = PriorityQueue<Segment>(compareBy { it.start })
    val queueLock = Any()
    for (seg in segments) {
        val f = seg.file(chunkDir)
        // A chunk file at least as long as its segment counts as done and is never queued; a
        // shorter file only adds its length to progress.
        if (f.exists() && f.length() >= seg.length) {
            downloaded.addAndGet(seg.length)
        } else {
            synchronized(queueLock) { queue.offer(seg) }
            if (f.exists()) downloaded.addAndGet(f.length())
        }
    }
    // Caps the resumed progress at total before any worker reports bytes.
    downloaded.set(minOf(downloaded.get(), total))

    val fallback = AtomicBoolean(false)
    val fatal = AtomicReference<String?>(null)
    val rangeIgnoredCount = AtomicInteger(0)
    val consecutiveFailures = AtomicInteger(0)
    val consecutiveSuccesses = AtomicInteger(0)
    val backoffActive = AtomicBoolean(false)
    val windowHadFailure = AtomicBoolean(false)

    // 慢启动：初始并发取 slowStartInitial（未配置时取 conns/4，至少 4），不超过 conns
    val initialConns = if (!config.slowStart) conns
        else if (config.slowStartInitial > 0) minOf(config.slowStartInitial, conns)
        else minOf(conns, maxOf(4, conns / 4))
    // activeWorkers is the live concurrency target shared by the workers, the ramp and the
    // throttle. With slow start, 32 connections and no initial value it starts at max(4, 8) = 8,
    // while 2 connections start at 2.
    val activeWorkers = AtomicInteger(initialConns)

    // 自适应并发：仅在未启用全局限速时启用
    val controller = if (config.adaptiveConcurrency && config.globalSpeedLimitBytesPerSec <= 0)
        AdaptiveConcurrencyController(conns, conns, true) else null

    // 吞吐采样窗口（由 controlLock 保护）
    val controlLock = Any()
    var windowBytes = 0L
    var windowStart = System.nanoTime()
    var windowConns = activeWorkers.get()
    var windowClean = true
    val ceiling = AtomicInteger(conns)
    val rampTicks = AtomicInteger(0)

    val throttleBudget = SegmentScheduler.throttleBudget(config.maxRetries)
    val streaming = AtomicInteger(0)
    val inFlight = AtomicInteger(0)

    val activeSegments = ConcurrentHashMap.newKeySet<Segment>()
    val tailSplits = AtomicInteger(0)

    fun poll(): Segment? = synchronized(queueLock) { queue.poll() }

    fun offer(seg: Segment): Boolean = synchronized(queueLock) { queue.offer(seg) }

    fun queueEmpty(): Boolean = synchronized(queueLock) { queue.isEmpty() }

    fun queueSize(): Int = synchronized(queueLock) { queue.size }

    // 上报的连接数不超过剩余工作量（进行中 + 排队），有工作时至少为 1
    fun reportConns() {
        val pending = inFlight.get() + queueSize()
        // With 8 active workers, 1 segment in flight and an empty queue this reports 1; with
        // nothing left it reports 0.
        onConnections(minOf(activeWorkers.get(), pending).coerceAtLeast(if (pending > 0) 1 else 0))
    }

    fun resetThroughputWindow(now: Long, activeConns: Int) {
        synchronized(controlLock) {
            windowBytes = 0L
            windowStart = now
            windowConns = activeConns
            // A window is clean only if it starts under the concurrency now in force.
            windowClean = activeConns == activeWorkers.get()
        }
    }

    fun recordThroughputBytes(bytes: Long) {
        if (controller == null || bytes <= 0L) return
        synchronized(controlLock) {
            // A change of concurrency during the window taints it, so its rate is not used.
            if (windowConns != activeWorkers.get()) windowClean = false
            windowBytes += bytes
        }
    }

    // 每个窗口（≥750ms）结束时，仅在并发稳定且负载饱和的情况下把吞吐交给控制器
    fun observeThroughput(now: Long, pending: Int) {
        if (controller == null) return
        synchronized(controlLock) {
            val elapsed = now - windowStart
            if (elapsed < 750_000_000L) return
            val sampledConns = windowConns
            val bytes = windowBytes
            val running = inFlight.get()
            // Load is saturated unless the queue is empty and fewer segments run than the sampled
            // concurrency; busy needs at least half that many streams, for example 4 of 8.
            val saturated = !(pending <= 0 && running < sampledConns)
            val busy = streaming.get() >= maxOf(1, (sampledConns * 0.5).toInt())
            val usable = windowClean && sampledConns == activeWorkers.get() && saturated && busy &&
                !windowHadFailure.get() && bytes > 0L
            // Bytes per second from nanoseconds: 3,000,000 bytes over 750 ms gives 4,000,000 B/s.
            val rate = if (elapsed > 0L) bytes * 1E9 / elapsed else 0.0
            // The window resets before the usable check, so a discarded sample still starts a new
            // window and clears the failure flag.
            windowBytes = 0L
            windowStart = now
            windowConns = activeWorkers.get()
            windowClean = true
            windowHadFailure.set(false)
            if (!usable) return
            // The controller may only tighten the ceiling here, and any target it sets is clamped
            // to 1..ceiling.
            val decision = controller.observe(rate, activeWorkers.get() >= conns, minOf(conns, ceiling.get()))
            decision.suggestedCeiling?.let { suggested -> ceiling.updateAndGet { minOf(it, suggested) } }
            decision.target?.let { target -> activeWorkers.set(target.coerceIn(1, ceiling.get())) }
            // After a change the window restarts again so the next sample reflects the new
            // concurrency.
            if (decision.target != null || decision.suggestedCeiling != null) {
                reportConns()
                windowBytes = 0L
                windowStart = now
                windowConns = activeWorkers.get()
                windowClean = true
            }
        }
    }

    // 尾部协助：把剩余最多的进行中分段从中间（按 64K 对齐）切开，后半段重新入队
    fun tryTailAssist(): Boolean {
        if (!config.tailAssist) return false
        if (activeSegments.isEmpty()) return false
        val minBytes = config.tailAssistMinBytes
        var best: Segment? = null
        var bestLeft = 0L
        for (seg in activeSegments) {
            // Segments already split maxSplitsPerSegment times are skipped; bytes left are the
            // segment length minus the chunk file length, or the full length when the file cannot
            // be read.
            if (seg.splits >= config.maxSplitsPerSegment) continue
            val have = runCatching { seg.file(chunkDir).length() }.getOrDefault(0L)
            val left = seg.end - seg.start + 1L - have
            if (left >= 2 * minBytes && left > bestLeft) {
                best = seg
                bestLeft = left
            }
        }
        val target = best ?: return false
        val have = runCatching { target.file(chunkDir).length() }.getOrDefault(0L)
        val cursor = target.start + have
        // Half the remaining bytes rounded down to a multiple of 64 KiB: 1,000,000 left gives
        // 500,000, rounded to 458,752, so the split lands 458,752 bytes past the write cursor.
        val half = bestLeft / 2 / 65536L * 65536L
        if (half < minBytes) return false
        val newStart = cursor + half
        if (newStart > target.end) return false
        val oldEnd = target.end
        // The active segment's end is shortened in place to just before the split, and the tail
        // goes back to the queue as a new segment.
        target.end = newStart - 1L
        target.splits = target.splits + 1
        offer(Segment(newStart, oldEnd))
        tailSplits.incrementAndGet()
        return true
    }

    // Doubles from 1 s per attempt and caps at 60 s: attempt 0 gives 1000 ms, 3 gives 8000 ms, and
    // 6 would give 64000 but is capped.
    fun backoffMsFor(attempt: Int): Long = (1000L shl attempt.coerceIn(0, 10)).coerceAtMost(60000L)

    // 背压：并发减半并同步收紧上限
    fun throttleDown() {
        // Throttling is off when no failure threshold is configured.
        if (config.backpressureConsecutiveFailures <= 0) return
        val current = activeWorkers.get()
        val next = maxOf(1, current / 2)
        // Halving stops at one worker: 8 becomes 4, but 1 stays 1.
        if (next >= current) return
        activeWorkers.set(next)
        ceiling.updateAndGet { minOf(it, next) }
        controller?.resetTo(next)
        synchronized(controlLock) {
            windowBytes = 0L
            windowStart = System.nanoTime()
            windowConns = next
            // Marked unclean so the sample spanning the drop is discarded.
            windowClean = false
        }
        reportConns()
    }

    // 未到上限时翻倍爬坡；无控制器时每 16 次调用把上限放宽 1
    fun rampUpIfHealthy() {
        if (activeWorkers.get() >= conns || backoffActive.get()) return
        if (controller != null && controller.isProbing) return
        val current = activeWorkers.get()
        val cap = ceiling.get()
        if (current < cap) {
            // The step equals the current count, so 4 becomes 8 unless conns or the ceiling is
            // lower.
            val step = maxOf(1, (current * 1.0).toInt())
            activeWorkers.set(minOf(minOf(conns, cap), current + step))
            reportConns()
            return
        }
        // Without a controller, nothing else here raises the ceiling after a throttle, so it
        // creeps up by one every 16 calls made while at the cap.
        if (controller == null && cap < conns && rampTicks.incrementAndGet() >= 16) {
            rampTicks.set(0)
            ceiling.incrementAndGet()
        }
    }

    // Reported before any worker starts, so the caller sees the initial concurrency.
    onConnections(initialConns)

    // 看门狗：仅在配置了停滞超时时启动
    val stallCount = AtomicInteger(0)
    val watchdogFailure = AtomicReference<String?>(null)
    val watchdog: Job? = if (config.stallTimeoutMs > 0)
        launch(dispatcher) {
            watchdogLoop(isActive, fallback, downloaded, inFlight, stallCount, watchdogFailure, taskId, queueLock, queue)
        } else null

    // 并发爬坡与吞吐观测
    val adapter = launch(dispatcher) {
        rampLoop(downloaded, isActive, fallback, controller, backoffActive, queueLock, queue,
            ::observeThroughput, ::rampUpIfHealthy)
    }

    try {
        // conns workers are created even under slow start; each receives activeWorkers along with
        // the shared queue and counters.
        val workers = List(conns) { i ->
            async(dispatcher) {
                with(SegmentWorker(i, isActive, fallback, activeWorkers, inFlight, streaming, activeSegments,
                    this@runSegments, taskId, url, chunkDir, headers, ifRange, conns,
                    consecutiveFailures, consecutiveSuccesses, onSegmentDone, windowHadFailure, rangeIgnoredCount, fatal,
                    backoffActive, throttleBudget, downloaded, total, onBytes, tailSplits, onConnections,
                    poll = ::poll, offer = ::offer, queueEmpty = ::queueEmpty, reportConns = ::reportConns,
                    tryTailAssist = ::tryTailAssist, backoffMsFor = ::backoffMsFor,
                    throttleDown = ::throttleDown, rampUpIfHealthy = ::rampUpIfHealthy,
                    recordThroughputBytes = ::recordThroughputBytes)) { runWorker() }
            }
        }
        workers.awaitAll()
    } finally {
        // coroutineScope waits for all its children, so the background loops are cancelled here
        // once the workers finish or one throws.
        watchdog?.cancel()
        adapter.cancel()
    }

    // The checks run in a fixed order: a watchdog failure wins over a whole-file fallback, which
    // wins over a pause and then a fatal worker error.
    watchdogFailure.get()?.let { return@coroutineScope Outcome.Failed(it) }
    if (fallback.get()) return@coroutineScope Outcome.NeedWholeFallback
    if (!isActive()) return@coroutineScope Outcome.Failed("任务已暂停")
    fatal.get()?.let { return@coroutineScope Outcome.Failed(it) }

    // Even with no error, the coverage check over the chunk files must pass before the run counts
    // as completed.
    val (covered, missingList) = verifyCoverage(chunkDir, total)
    if (!covered) return@coroutineScope Outcome.Failed("缺失区间 ${missingList.size} 段")
    Outcome.Completed
}
