package dev.sollemex.core

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Observes [TurboClient.events] and records progress into the measurement atomics until cancelled. */
internal suspend fun collectProgress(
    client: TurboClient,
    firstBytes: AtomicLong,
    lastBytes: AtomicLong,
    peak: AtomicInteger,
) {
    // Returns only when the event flow ends or the caller cancels this job.
    client.events.collect(ProgressCollector(firstBytes, lastBytes, peak))
}
