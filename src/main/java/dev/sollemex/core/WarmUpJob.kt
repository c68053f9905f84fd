package dev.sollemex.core

import okhttp3.OkHttpClient

/**
 * Warm-up job that runs a single warm request against [learned].
 */
internal suspend fun warmUpJob(
    learned: String,
    warmClient: OkHttpClient,
    probeHeaders: Map<String, String>,
    taskId: Long?,
    downloader: SegmentDownloader,
): Result<ByteArray?> = warmOnce(warmClient, probeHeaders, taskId, downloader, learned)
