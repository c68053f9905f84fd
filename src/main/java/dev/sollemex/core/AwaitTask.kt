package dev.sollemex.core

import java.util.concurrent.atomic.AtomicInteger

/** Waits for one task, ignoring its outcome, then counts it as finished. */
internal suspend fun awaitTask(finishedCount: AtomicInteger, client: TurboClient, taskId: Long) {
    runCatching { client.await(taskId) }
    // Counted even when the await fails, so the window loop can end.
    finishedCount.incrementAndGet()
}
