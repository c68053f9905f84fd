package dev.sollemex.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.FlowCollector

/**
 * Counts each task's first and highest byte totals, and the highest number of
 * connections running at once, from [TurboEvent.Progress] events.
 */
internal class ProgressCollector(
    private val firstBytes: ConcurrentHashMap<Long, Long>,
    private val lastBytes: ConcurrentHashMap<Long, Long>,
    private val peakConnections: AtomicInteger,
) : FlowCollector<TurboEvent> {
    override suspend fun emit(event: TurboEvent) {
        if (event is TurboEvent.Progress) {
            val progress = event.progress
            // Only the first event for a task sets its starting total; later events never
            // overwrite it.
            firstBytes.putIfAbsent(event.taskId, progress.downloadedBytes)
            // A missing entry counts as zero, so totals only ever rise.
            if (progress.downloadedBytes > (lastBytes[event.taskId] ?: 0L)) {
                lastBytes[event.taskId] = progress.downloadedBytes
            }
            if (progress.activeConnections > peakConnections.get()) {
                peakConnections.set(progress.activeConnections)
            }
        }
    }
}

/**
 * Records one measurement tier's [TurboEvent.Progress] emissions into the measurement atomics:
 * the first downloaded byte count seen, the highest byte count and the peak active connections.
 */
internal class TierProgressCollector(
    private val firstBytes: AtomicLong,
    private val lastBytes: AtomicLong,
    private val peak: AtomicInteger,
) : FlowCollector<TurboEvent> {
    /**
     * Progress events drive the counters; every other event type is ignored.
     */
    override suspend fun emit(value: TurboEvent) {
        if (value is TurboEvent.Progress) {
            val p = value.progress
            // -1 means no progress seen yet, so the first report becomes the baseline of bytes
            // already present.
            if (firstBytes.get() < 0) firstBytes.set(p.downloadedBytes)
            // Only raises the high-water mark; a lower count never shrinks it.
            if (p.downloadedBytes > lastBytes.get()) lastBytes.set(p.downloadedBytes)
            if (p.activeConnections > peak.get()) peak.set(p.activeConnections)
        }
    }
}
