/*
 * Downloads every byte range of one URL in parallel, each into its own file. All chunks add to one
 * shared byte counter, so reported progress reflects the combined total across parts.
 */
package com.ixsanex.app.data.renrefen

import com.ixsanex.app.data.download.ChunkDownloader
import com.ixsanex.app.data.download.ChunkResult
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private class ChunkDownloadAll(
    private val parts: List<Triple<File, Long, Long>>,
    private val downloader: ChunkDownloader,
    private val url: String,
    private val plan: KernelProvisioner.Plan,
    private val counter: AtomicLong,
    private val total: Long
) {
    /**
     * Starts one IO coroutine per part and waits for all of them, so the results come back in the
     * same order as parts.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<ChunkResult> = parts.map { (file, s, e) ->
        scope.async(Dispatchers.IO) {
            downloader.downloadChunk(
                -20261004L,
                url,
                s,
                e,
                file,
                plan.headers
            ) { bytes -> KernelProvisioner.reportProgress(counter, bytes, total, parts.size) }
        }
    }.awaitAll()
}
