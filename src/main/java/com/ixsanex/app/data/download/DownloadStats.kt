package com.ixsanex.app.data.download

/** Live figures of one running task, from the engine's progress ticks; [totalBytes] is -1 when unknown. */
data class DownloadStats(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val speedBytesPerSec: Long,
    val connections: Int,
)
