package dev.sollemex.core

import java.io.File

/**
 * What a download backend needs from the engine for a single task.
 */
interface BackendContext {
    /**
     * One context serves a single task, so this id and the request, config and working directory
     * below describe only that task.
     */
    val taskId: Long
    val request: DownloadRequest
    val config: TurboConfig

    /** Working directory for the task. */
    val workDir: File

    /** False once the task should stop; backends must honor this. */
    val isActive: Boolean

    /** Suspends until [bytes] may be transferred under the bandwidth limit. */
    suspend fun throttle(bytes: Long)

    /**
     * Publish a progress snapshot. [absoluteBytes] is the cumulative count from the start
     * of the file.
     */
    suspend fun reportProgress(absoluteBytes: Long, activeConnections: Int)

    /** Reports the file's total length once it is known. */
    fun reportTotalSize(total: Long)

    /** Called by backends that learn the server-reported file name / metadata. Optional. */
    fun reportMetadata(
        suggestedFileName: String?,
        contentType: String?,
        etag: String?,
        lastModified: String?,
        probeMs: Long = -1,
        resumeNote: String = "",
        supportsRange: Boolean = false,
        resolvedUrl: String? = null,
    ) {
    }
}
