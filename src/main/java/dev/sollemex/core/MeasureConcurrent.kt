/*
 * Measures one concurrency tier. Each task gets its own temp file in a fresh tier directory, and
 * all tasks go to a dedicated TurboClient, which is then polled until the window ends or every
 * task finishes. A launched collector records each task's first and highest byte counts and the
 * peak connection count, while launched awaiters increment a shared finished counter that the
 * polling loop reads. The finally block cancels the jobs, shuts the client down and deletes the
 * files, whatever the outcome.
 */
package dev.sollemex.core

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Measures one concurrency tier: submits [taskCount] tasks of [connectionsPerTask]
 * each, measures bytes received during [windowMs], then cancels them all.
 */
internal suspend fun measureConcurrent(
    workDir: File,
    taskCount: Int,
    connectionsPerTask: Int,
    windowMs: Long,
    url: String,
    headers: Map<String, String>,
    knownSize: Long,
): ConnectionTierResult = coroutineScope {
    val tierDir = TurboDiagnostics.freshTierDir(workDir, "task$taskCount")
    val tempFiles = ArrayList<File>()
    for (taskIndex in 1..taskCount) {
        val temp = File.createTempFile("sollemex-diag-t$taskIndex", ".bin", tierDir)
        temp.deleteOnExit()
        tempFiles.add(temp)
    }
    val config = TurboConfig(
        connections = connectionsPerTask,
        maxConcurrentDownloads = taskCount,
        storeDirectory = tierDir,
        restoreOnStart = false,
        autoResume = false,
    )
    val client = TurboClient(config)
    val firstBytes = ConcurrentHashMap<Long, Long>()
    val lastBytes = ConcurrentHashMap<Long, Long>()
    val peakConnections = AtomicInteger(0)
    val finishedCount = AtomicInteger(0)
    val awaitJobs = ArrayList<Job>()
    var collectorJob: Job? = null
    val startMillis = System.currentTimeMillis()
    try {
        val taskIds = ArrayList<Long>()
        for (temp in tempFiles) {
            taskIds.add(client.submit(DownloadRequest(url, temp, headers, knownSize)))
        }
        collectorJob = launch { collectProgress(client, firstBytes, lastBytes, peakConnections) }
        for (taskId in taskIds) {
            awaitJobs.add(launch { awaitTask(finishedCount, client, taskId) })
        }
        // Polls every 200 ms, so the measured window can run past windowMs by up to about one
        // delay.
        while (System.currentTimeMillis() - startMillis < windowMs &&
            finishedCount.get() < taskIds.size
        ) {
            delay(200L)
        }
        // Read before the cancels below, because cancelled awaits also finish and would otherwise
        // count as completed.
        val finishedInsideWindow = finishedCount.get() >= taskIds.size
        val elapsedMillis = System.currentTimeMillis() - startMillis
        // Cancel every task, ignoring failures.
        for (taskId in taskIds) runCatching { client.cancel(taskId) }
        var bytes = 0L
        var baseline = 0L
        for (taskId in taskIds) {
            // Example: a task first reported at 1,000 bytes that peaks at 5,000 adds 4,000 to
            // bytes and 1,000 to baseline; a task with no progress events adds 0 to both.
            val startCount = (firstBytes[taskId] ?: 0L).coerceAtLeast(0L)
            baseline += startCount
            val endCount = lastBytes[taskId] ?: 0L
            bytes += (endCount - startCount).coerceAtLeast(0L)
        }
        ConnectionTierResult(
            connections = taskCount,
            bytesDownloaded = bytes,
            elapsedMs = elapsedMillis,
            peakConnections = peakConnections.get(),
            initialBytes = baseline,
            connectionsPerTask = connectionsPerTask,
            completed = finishedInsideWindow,
            windowMs = windowMs,
        )
    } finally {
        // Always tear this tier down, also on failure or cancellation.
        for (job in awaitJobs) job.cancel()
        collectorJob?.cancel()
        runCatching { client.shutdown() }
        for (temp in tempFiles) runCatching { temp.delete() }
        runCatching { tierDir.deleteRecursively() }
    }
}
