package dev.sollemex.core

/** 进度快照：[downloadedBytes] 从文件开头累计；[totalBytes] 未知时为 -1。 */
data class TaskProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val activeConnections: Int,
    val bytesPerSecond: Long,
)
