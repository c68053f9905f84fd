package dev.sollemex.core

import java.io.File

/** 一个下载任务：[url] 下到 [destination]；[expectedSizeBytes] 为已知大小，-1 未知。 */
data class DownloadRequest(
    val url: String,
    val destination: File,
    val headers: Map<String, String> = emptyMap(),
    val expectedSizeBytes: Long = -1L,
)
