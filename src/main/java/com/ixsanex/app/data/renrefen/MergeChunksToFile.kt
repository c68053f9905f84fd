/*
 * Writes the chunk files, in list order, into the target file and publishes merge progress as a
 * Merging phase percentage.
 */
package com.ixsanex.app.data.renrefen

import com.ixsanex.app.data.download.ChunkDownloader
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

private class MergeChunksToFile(
    private val target: File,
    private val downloader: ChunkDownloader,
    private val parts: List<Triple<File, Long, Long>>,
    private val total: Long
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): Long =
        @Suppress("BlockingMethodInNonBlockingContext")
        FileOutputStream(target).use { out ->
            downloader.mergeChunksToStream(parts.map { it.first }, out) { done ->
                val pct = ((done * 100) / total).toInt().coerceIn(0, 100)
                // For example, done 512 of total 2048 gives pct 25; coerceIn keeps the value
                // within 0..100 if done exceeds total.
                KernelProvisioner._phase.value = KernelProvisioner.Phase.Merging(pct)
            }
        }
}
