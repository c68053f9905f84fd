package dev.sollemex.core

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.FlowCollector

/**
 * Counts each task's first and highest byte totals, and the highest number of
 * connections running at once, from [TurboEvent.Progress] events.
 */
internal class ProgressCollector(
    private val firstBytes: HashMap<Long, Long>,
    private val lastBytes: HashMap<Long, Long>,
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
