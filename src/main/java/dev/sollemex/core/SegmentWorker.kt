/*
 * Runs one download worker that repeatedly takes a byte-range segment from a shared queue,
 * downloads it, and sorts the result into success, retry, throttle or fallback handling. All queue
 * access, concurrency tiers and throughput accounting go through lambdas owned by the scheduling
 * loop, while the atomics and the in-flight set are shared with the other workers. A worker claims
 * a segment by bumping the in-flight counters before the download and always releases them in a
 * finally block. The loop ends on stop, on whole-file fallback, or once the queue is empty and no
 * segment is in flight anywhere.
 */
package dev.sollemex.core

import dev.sollemex.core.SegmentScheduler.Segment
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 单个工作协程的主循环。捕获 [runSegments] 的共享状态。 */
internal class SegmentWorker(
    private val idx: Int,
    private val isRunning: () -> Boolean,
    private val needWholeFallback: AtomicBoolean,
    private val desired: AtomicInteger,
    private val inFlight: AtomicInteger,
    private val activeConns: AtomicInteger,
    private val inFlightSegments: MutableSet<Segment>,
    private val scheduler: SegmentScheduler,
    private val taskId: Long,
    private val url: String,
    private val chunkDir: File,
    private val headers: Map<String, String>,
    private val ifRange: String?,
    private val workers: Int,
    private val consecutiveFailures: AtomicInteger,
    private val consecutiveSuccesses: AtomicInteger,
    private val onSegmentDone: (suspend (segmentStart: Long, file: File) -> Unit)?,
    private val windowHadFailure: AtomicBoolean,
    private val rangeIgnoredCount: AtomicInteger,
    private val failReason: AtomicReference<String?>,
    private val backoffActive: AtomicBoolean,
    private val throttleRetryBudget: Int,
    private val downloaded: AtomicLong,
    private val total: Long,
    private val onBytes: suspend (downloaded: Long, total: Long) -> Unit,
    private val tailAssistCount: AtomicInteger,
    private val onConnections: (Int) -> Unit,
    // 队列、并发档位与吞吐窗口归调度循环所有，经它的局部函数访问
    private val poll: () -> Segment?,
    private val offer: (Segment) -> Boolean,
    private val queueEmpty: () -> Boolean,
    private val reportConns: () -> Unit,
    private val tryTailAssist: () -> Boolean,
    private val backoffMsFor: (Int) -> Long,
    private val throttleDown: () -> Unit,
    private val rampUpIfHealthy: () -> Unit,
    private val recordThroughputBytes: (Long) -> Unit,
) {
    // Loops until stopped or switched to whole-file fallback, and exits early when it can no
    // longer get work.
    suspend fun CoroutineScope.runWorker() {
        // Stagger the start of the first workers a little.
        if (idx in 1..8) delay(idx * 20L)
        // Both conditions are checked again after polling, so a stop or fallback that arrives
        // mid-iteration is also honored.
        while (isRunning() && !needWholeFallback.get()) {
            // Dynamic concurrency gate: only the lowest `desired` workers pull new segments.
            if (idx >= desired.get()) {
                // A worker above the current tier exits only when nothing could refill the queue.
                // Otherwise it idles in 80 ms steps, because `desired` may rise again and put it
                // back to work.
                if (queueEmpty() && inFlight.get() == 0) return
                delay(80)
                continue
            }
            // A null result means the queue is momentarily empty, not that the task is finished.
            val seg = poll()
            if (seg == null) {
                // Queue drained, but other workers may still hold in-flight segments
                // (which can re-enqueue themselves on failure/throttle).
                // Only exit when no one else can refill the queue.
                if (inFlight.get() > 0) {
                    // When tail assist reports true, the loop polls again at once instead of
                    // sleeping.
                    if (tryTailAssist()) continue
                    delay(30)
                    continue
                }
                // With an empty queue and no in-flight segment, no worker can re-enqueue anything,
                // so exiting is final.
                return
            }
            if (needWholeFallback.get() || !isRunning()) {
                // The polled segment goes back on the queue so it is not lost when the worker
                // stops before claiming it.
                offer(seg)
                return
            }

            // The claim is counted before the download starts, so other workers that see an empty
            // queue keep waiting instead of exiting while this segment could still be re-enqueued.
            inFlight.incrementAndGet()
            activeConns.incrementAndGet()
            inFlightSegments += seg
            reportConns()
            try {
                // The end is passed as a lambda, so it is evaluated each time the downloader calls
                // it rather than captured once.
                val result = scheduler.downloader.downloadSegment(
                    taskId,
                    url,
                    seg.start,
                    { seg.end },
                    seg.file(chunkDir),
                    headers,
                    { bytes: Long ->
                        // Account the received bytes and feed the current throughput window.
                        val now = downloaded.addAndGet(bytes)
                        recordThroughputBytes(bytes)
                        // Bytes are still counted after a stop, but progress is reported only
                        // while running.
                        if (isRunning()) onBytes(now, total)
                    },
                    ifRange,
                    scheduler.config.effectiveIoBufferSize(workers),
                )
                when (result) {
                    SegmentResult.OK -> {
                        // Each success undoes one step of the transport failure streak instead of resetting it to 0.
                        consecutiveFailures.updateAndGet { if (it > 0) it - 1 else 0 }
                        consecutiveSuccesses.incrementAndGet()
                        rampUpIfHealthy()
                        // A failing completion callback does not fail the segment.
                        onSegmentDone?.let { callback ->
                            runCatching { callback(seg.start, seg.file(chunkDir)) }
                        }
                    }
                    SegmentResult.RANGE_IGNORED -> {
                        windowHadFailure.set(true)
                        // The segment is re-queued first. The third RANGE_IGNORED result counted
                        // across all workers sets fallback, and compareAndSet makes only one
                        // worker flip it.
                        offer(seg); if (rangeIgnoredCount.incrementAndGet() >= 3) needWholeFallback.compareAndSet(false, true)
                    }
                    SegmentResult.AUTH_EXPIRED -> {
                        // Auth/credential expiry (401/403/410) — bounded retry; exceeding the budget fails the whole task.
                        windowHadFailure.set(true)
                        consecutiveSuccesses.set(0)
                        // Backoff step is attempts−1 capped at 2: the first retry uses step 0, the
                        // second step 1, and later retries step 2. Past maxRetries the segment is
                        // not re-queued, and compareAndSet keeps only the first failure reason.
                        seg.attempts++
                        if (seg.attempts > scheduler.config.maxRetries) {
                            failReason.compareAndSet(null, "分片 ${seg.start}-${seg.end} 授权/时效失败（401/403/410）重试 ${seg.attempts} 次仍失败")
                        } else {
                            delay(backoffMsFor((seg.attempts - 1).coerceAtMost(2)))
                            offer(seg)
                        }
                    }
                    SegmentResult.THROTTLED -> {
                        // Rate limited (429/503): bounded retries per segment.
                        windowHadFailure.set(true)
                        backoffActive.set(true)
                        consecutiveSuccesses.set(0)
                        // The streak is shared with FAILED results, so throttles and transport
                        // failures add to the same counter.
                        val streak = consecutiveFailures.incrementAndGet()
                        seg.throttleAttempts++
                        if (seg.throttleAttempts > throttleRetryBudget) {
                            // Throttle retry budget for this segment exhausted — fail the entire task.
                            failReason.compareAndSet(
                                null,
                                "分片 ${seg.start}-${seg.end} 持续被限流（429/503），并发已降至 ${desired.get()} 仍失败 ${seg.throttleAttempts} 次",
                            )
                        } else {
                            // With backpressureConsecutiveFailures <= 0 (disabled) the backoff is capped lower.
                            val backoffCount = if (scheduler.config.backpressureConsecutiveFailures <= 0) {
                                (seg.throttleAttempts - 1).coerceAtMost(1)
                            } else {
                                (seg.throttleAttempts - 1).coerceAtMost(3)
                            }
                            // A streak of backpressureConsecutiveFailures consecutive failures → drop one concurrency tier.
                            if (scheduler.config.backpressureConsecutiveFailures in 1..streak) {
                                // `in 1..streak` requires a threshold of at least 1 and no larger
                                // than the streak. With a threshold of 3, the third consecutive
                                // failure drops one tier and resets the streak, so the next drop
                                // needs three more.
                                throttleDown()
                                consecutiveFailures.set(0)
                            }
                            // The tier drop happens before this sleep, so other workers see the
                            // lower concurrency during the backoff.
                            delay(backoffMsFor(backoffCount))
                            offer(seg)
                        }
                    }
                    SegmentResult.FAILED -> {
                        windowHadFailure.set(true)
                        consecutiveSuccesses.set(0)
                        seg.attempts++
                        val streak = consecutiveFailures.incrementAndGet()
                        if (seg.attempts > scheduler.config.maxRetries) {
                            // Bounded retries exhausted for a single segment — fail the whole task.
                            failReason.compareAndSet(null, "分片 ${seg.start}-${seg.end} 重试 ${seg.attempts} 次仍失败")
                        } else {
                            // Backoff grows with the attempt count, capped at the fourth step.
                            val backoffCount = (seg.attempts - 1).coerceAtMost(3)
                            // Example: attempts 2 sleeps for step 1, and attempts 4 or more sleeps
                            // for step 3.
                            delay(backoffMsFor(backoffCount))
                            offer(seg)
                        }
                        // Drop a concurrency tier after backpressureConsecutiveFailures consecutive
                        // transport failures (0 disables this).
                        val backpressureThreshold = scheduler.config.backpressureConsecutiveFailures
                        // Unlike THROTTLED, this check runs after the backoff sleep and also when
                        // the segment's retries are exhausted.
                        if (backpressureThreshold in 1..streak) {
                            throttleDown(); consecutiveFailures.set(0)
                        }
                    }
                }
            } finally {
                // The finally block runs on success, failure, exception or cancellation, so the
                // counters and the in-flight set stay balanced with the claim made before the
                // download.
                activeConns.decrementAndGet()
                inFlight.decrementAndGet()
                inFlightSegments -= seg
                reportConns()
            }
        }
    }
}
