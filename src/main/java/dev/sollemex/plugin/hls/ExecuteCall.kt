package dev.sollemex.plugin.hls

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@OptIn(InternalCoroutinesApi::class)
private suspend fun <T> executeCall(
    client: OkHttpClient,
    request: Request,
    activeConnections: AtomicInteger?,
    block: suspend (Response) -> T,
): T {
    // Fails fast if the job is already cancelled, before any connection is opened or counted.
    currentCoroutineContext().ensureActive()
    val call = client.newCall(request)
    // Cancel the blocking call as soon as the surrounding job is cancelled.
    val cancellation = currentCoroutineContext()[Job]?.invokeOnCompletion(onCancelling = true) { call.cancel() }
    activeConnections?.incrementAndGet()
    try {
        return call.execute().use { response -> block(response) }
    } finally {
        // Runs even when execute or block throws, so the counter never stays raised.
        activeConnections?.decrementAndGet()
        // Removes the handler so the finished call is not cancelled later when the job is cancelled.
        cancellation?.dispose()
    }
}
