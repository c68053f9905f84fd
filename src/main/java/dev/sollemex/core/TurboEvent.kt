/*
 * Models the events a download engine emits for a task as a sealed hierarchy, so a Kotlin `when`
 * over a `TurboEvent` can be checked for exhaustiveness and must handle every variant. Each
 * variant is an immutable data class, which gives value equality, and carries its own payload
 * beside the shared task identifier.
 */
package dev.sollemex.core

import java.io.File

/**
 * Engine-level lifecycle event.
 */
sealed interface TurboEvent {
    /**
     * Every variant overrides this through its constructor, so consumers can route or group a
     * mixed event stream by task without matching on the event type.
     */
    val taskId: Long

    /** A task was created. */
    data class Created(
        override val taskId: Long,
        val request: DownloadRequest,
    ) : TurboEvent

    /** Resolved metadata (size, ETag, content-type). */
    data class Metadata(
        override val taskId: Long,
        val suggestedFileName: String?,
        val contentType: String?,
        val etag: String?,
        val lastModified: String?,
        val totalBytes: Long,
        val supportsRange: Boolean,
        val resolvedUrl: String,
        /**
         * 元数据探测总耗时(ms);-1 = 未知。
         */
        val probeMs: Long = -1,
        /**
         * 诊断用说明文字,只给人看,不稳定。
         */
        val resumeNote: String = "",
    ) : TurboEvent

    /** State machine transition. */
    data class StateChanged(
        override val taskId: Long,
        val state: TaskState,
    ) : TurboEvent

    /** Progress tick. */
    data class Progress(
        override val taskId: Long,
        val progress: TaskProgress,
    ) : TurboEvent

    /** Terminal success. */
    data class Completed(
        override val taskId: Long,
        val file: File,
        val totalBytes: Long,
    ) : TurboEvent

    /** Terminal failure. */
    data class Failed(
        override val taskId: Long,
        val reason: String,
    ) : TurboEvent
}
