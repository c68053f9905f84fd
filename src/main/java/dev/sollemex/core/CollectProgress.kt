package dev.sollemex.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Collects the client's events until cancelled and fills the three objects in. */
internal suspend fun collectProgress(
    client: TurboClient,
    firstBytes: ConcurrentHashMap<Long, Long>,
    lastBytes: ConcurrentHashMap<Long, Long>,
    peakConnections: AtomicInteger,
) {
    // Returns only when the calling coroutine is cancelled or the event flow ends.
    client.events.collect(ProgressCollector(firstBytes, lastBytes, peakConnections))
}

/** Observes [TurboClient.events] and records progress into the measurement atomics until cancelled. */
internal suspend fun collectProgress(
    client: TurboClient,
    firstBytes: AtomicLong,
    lastBytes: AtomicLong,
    peak: AtomicInteger,
) {
    // Returns only when the event flow ends or the caller cancels this job.
    client.events.collect(TierProgressCollector(firstBytes, lastBytes, peak))
}
