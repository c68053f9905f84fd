/*
 * Records one received chunk: adds it to the attempt's count, throttles, then adds it to the
 * shared total and reports that with the current connection count.
 */
package dev.sollemex.plugin.hls

import dev.sollemex.core.BackendContext
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

@Suppress("LongParameterList")
internal suspend fun BackendContext.reportChunk(
    bytes: Long,
    attemptBytes: Ref.LongRef,
    progressBytes: AtomicLong,
    activeConnections: AtomicInteger,
) {
    attemptBytes.element += bytes
    throttle(bytes)
    val total = progressBytes.addAndGet(bytes)
    reportProgress(total, activeConnections.get())
}
