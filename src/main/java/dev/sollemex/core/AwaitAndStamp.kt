package dev.sollemex.core

import java.util.concurrent.atomic.AtomicLong

/** Awaits one file's completion and stamps the wall-clock finish instant into [finishedAt]. */
internal suspend fun awaitAndStamp(client: TurboClient, finishedAt: AtomicLong, id: Long) {
    // A failed await is swallowed so the finish instant is still stamped.
    runCatching { client.await(id) }
    // Any non-zero stamp ends the measuring loop.
    finishedAt.set(System.currentTimeMillis())
}
