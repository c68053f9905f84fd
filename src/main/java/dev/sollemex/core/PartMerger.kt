package dev.sollemex.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** Stitches ordered part files into one file. */
object PartMerger {
    /**
     * Concatenates [parts] in order into [target], reporting progress via
     * [onProgress] (written-so-far, total). Returns true when the copy completed
     * without error, false otherwise.
     */
    fun merge(
        parts: List<File>,
        target: File,
        onProgress: ((written: Long, total: Long) -> Unit)? = null,
    ): Boolean = runCatching {
        target.parentFile?.mkdirs()
        // Total is fixed from part lengths before copying begins.
        val total = parts.sumOf { it.length() }
        var written = 0L
        // Opening without append truncates any existing target.
        FileOutputStream(target).use { out ->
            out.channel.use { outChannel ->
                for (part in parts) {
                    FileInputStream(part).use { input ->
                        input.channel.use { inChannel ->
                            var position = 0L
                            val size = inChannel.size()
                            while (position < size) {
                                // transferTo may move fewer bytes than requested, so loop until
                                // the part is done.
                                val count = inChannel.transferTo(position, size - position, outChannel)
                                // A zero count ends this part rather than spinning.
                                if (count <= 0) break
                                position += count
                                written += count
                                onProgress?.invoke(written, total)
                            }
                        }
                    }
                }
            }
        }
        // Any exception yields false, possibly leaving a partial target.
        true
    }.getOrDefault(false)
}
