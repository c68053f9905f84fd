package dev.sollemex.core

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.FlowCollector

/**
 * Records one measurement tier's [TurboEvent.Progress] emissions into the measurement atomics:
 * the first downloaded byte count seen, the highest byte count and the peak active connections.
 */
internal class ProgressCollector(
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
