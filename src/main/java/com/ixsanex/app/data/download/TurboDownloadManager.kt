/*
 * Keeps download_task rows and a TurboClient engine in step. enqueue inserts a row and start
 * submits it, recording the row id and the engine task id in two maps. Engine events arrive on one
 * collector coroutine and are routed back to rows through turboIdToRoomId. Under the same Mutex as
 * submit, pause and delete, they update rows, the per-task maps and the stats flow. A foreground
 * service runs while turboIds is non-empty, and live managers are tracked in a companion set so
 * that recovery skips tasks another manager runs.
 */
package com.ixsanex.app.data.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.ixsanex.app.data.db.DownloadTaskDao
import com.ixsanex.app.data.db.DownloadTaskEntity
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.util.StorageDirs
import dev.sollemex.core.ConnectionTierResult
import dev.sollemex.core.DnsMode
import dev.sollemex.core.DownloadRequest
import dev.sollemex.core.TurboClient
import dev.sollemex.core.TurboConfig
import dev.sollemex.core.TurboDiagnostics
import dev.sollemex.core.TurboEvent
import dev.sollemex.core.sweepConcurrentTasks
import dev.sollemex.core.sweepConnections
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * 统一下载管理器：任务是 download_task 的行，下载交给 Turbo 引擎。设置经 lambda 传入，每次用到时现读；
 * 引擎配置变了，在没有任务运行时换一个按新设置建的引擎。
 */
class TurboDownloadManager(
    private val context: Context,
    internal val dao: DownloadTaskDao,
    private val downloadThreads: () -> Int,
    private val downloadDirUri: () -> String?,
    private val maxConcurrentDownloads: () -> Int,
    private val downloadSpeedLimit: () -> Long,
    private val downloadRetryCount: () -> Int,
    private val keepDownloadWhenLocked: () -> Boolean,
    private val notificationShowSpeed: () -> Boolean,
    private val ignoreSslCert: () -> Boolean,
    private val dohUrl: () -> String,
    private val warmUpConnections: () -> Boolean,
    private val slowStart: () -> Boolean,
) {
    /**
     * SupervisorJob stops one failed child, such as an event listener, from cancelling the scope
     * and the other coroutines in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Serializes the engine's events with submit / pause / delete, so an event never meets half-kept maps. */
    private val lock = Mutex()

    /**
     * Replaced only in start, under the lock, and only while no task is in the engine.
     */
    internal var client = TurboClient(engineConfig())
        private set
    /**
     * The collector of the current client's events; it is replaced together with client.
     */
    private var listener = listen(client)

    /** roomId -> engine task id of the tasks now in the engine. */
    internal val turboIds = ConcurrentHashMap<Long, Long>()
    /**
     * The reverse of turboIds. onEvent drops any event whose engine id is missing here, such as
     * one for a paused or deleted task.
     */
    internal val turboIdToRoomId = ConcurrentHashMap<Long, Long>()
    /** roomId -> the file the engine writes. */
    internal val turboOutputs = ConcurrentHashMap<Long, File>()
    /**
     * Sizes from Metadata events, positive only; preferred over the row's totalSize for progress
     * writes and diagnostics.
     */
    internal val taskSizes = ConcurrentHashMap<Long, Long>()
    /**
     * When Metadata arrived; used to log the task's duration on completion.
     */
    internal val metadataAtMs = ConcurrentHashMap<Long, Long>()
    /**
     * Latest downloaded byte count from Progress, handed to the pause handler.
     */
    internal val lastSeenBytes = ConcurrentHashMap<Long, Long>()
    /**
     * An entry is added on each Progress event and removed on pause, delete and completion.
     */
    internal val _stats = MutableStateFlow<Map<Long, DownloadStats>>(emptyMap())

    /** Live figures of the running tasks by row id. */
    val stats: StateFlow<Map<Long, DownloadStats>> = _stats.asStateFlow()
    /**
     * Every row, whatever its status, straight from Room.
     */
    val tasks: Flow<List<DownloadTaskEntity>> = dao.observeAll()

    /**
     * Compose state, so screens showing diagnostic progress and the last report recompose when
     * these change.
     */
    var diagnoseStatus: String? by mutableStateOf(null)
    var diagnoseLastResult: String? by mutableStateOf(null)

    /**
     * Volatile because callers and the event coroutine both write it; it keeps stopService from
     * being sent when nothing was started.
     */
    @Volatile private var serviceStarted = false
    /**
     * Starts at 0, so the first Progress tick refreshes the notification.
     */
    @Volatile private var notifiedAtMs = 0L

    init {
        // The set is not thread-safe, hence the lock; weak keys let a collected manager drop out
        // without being removed.
        synchronized(managers) { managers += this }
    }

    fun setStoragePermissionProvider(provider: suspend () -> Boolean) {
        // The provider lives in the companion, so setting it on any manager changes what every
        // manager's enqueue asks.
        storagePermissionProvider = provider
    }

    /** Adds a task saving [fileName] (may be "Folder/sub/file") in the download folder; returns its row id. */
    suspend fun enqueue(url: String, fileName: String, headers: Map<String, String> = emptyMap()): Long {
        // A null or blank setting falls back to the default download path.
        val dir = downloadDirUri()?.takeIf { it.isNotBlank() } ?: StorageDirs.defaultDownloadPath()
        // A SAF tree needs no storage permission. Otherwise only an explicit false from the
        // provider refuses: with no provider set, the call yields null, and null != false counts
        // as granted.
        val granted = isTree(dir) || storagePermissionProvider?.invoke() != false
        // The row is stored even when permission is refused, marked failed with its message, so
        // the task still appears in the list.
        val id = dao.insert(
            DownloadTaskEntity(
                url = url, fileName = fileName, savePath = dir,
                requestHeadersJson = JSONObject(headers).toString(),
                status = if (granted) STATUS_WAITING else STATUS_FAILED,
                errorMsg = if (granted) "" else "未获得存储权限",
            ),
        )
        // Re-read by id because the entity passed to insert still has id 0, and start keys every
        // map by the row id.
        if (granted) start(dao.get(id)!!)
        return id
    }

    /** Queues the release's installer (its first .apk asset); null when it has none. */
    suspend fun enqueueUpdate(release: UpdateChecker.Release): Long? =
        release.assets.firstOrNull()?.let { enqueue(it.downloadUrl, it.name) }

    /**
     * Starts again the tasks a killed process left waiting or downloading. A task that a manager of this
     * table runs is left to it: after the activity is recreated, the first manager still runs its tasks.
     */
    suspend fun recoverInterruptedTasks() {
        // Row ids now in the engine of every live manager on the same DAO instance, compared by
        // identity, so recovery does not resubmit them.
        val running = synchronized(managers) { managers.filter { it.dao === dao }.flatMap { it.turboIds.keys } }
        // Oldest first, so the engine receives tasks in the order they were added.
        dao.observeAll().first()
            .filter { (it.status == STATUS_WAITING || it.status == STATUS_DOWNLOADING) && it.id !in running }
            .sortedBy { it.createTime }
            .forEach { start(it) }
    }

    /**
     * Holds the lock so no event handler sees the maps half cleared.
     */
    suspend fun pause(id: Long) = lock.withLock {
        _stats.update { it - id }
        metadataAtMs.remove(id)
        // With both directions removed, later events for that engine id are dropped; turboId is
        // null when the task was not in the engine.
        val turboId = turboIds.remove(id)?.also { turboIdToRoomId.remove(it) }
        PauseTaskHandler(turboId, lastSeenBytes.remove(id), this, id).run()
    }

    /** Resubmits a paused or failed task; the engine goes on from the parts it kept. */
    suspend fun resume(id: Long) {
        val task = dao.get(id) ?: return
        // Finished tasks and tasks already in the engine are left alone, so a second resume does
        // not submit the same row twice.
        if (task.status == STATUS_DONE || turboIds.containsKey(id)) return
        // Clears the previous failure message before starting again.
        dao.updateError(id, "")
        start(task)
    }

    /** Stops the task, removes its row, its file and the parts it left. */
    suspend fun delete(id: Long) {
        // A missing row ends here, with no file touched.
        val task = dao.get(id) ?: return
        lock.withLock {
            _stats.update { it - id }
            metadataAtMs.remove(id)
            lastSeenBytes.remove(id)
            taskSizes.remove(id)
            turboOutputs.remove(id)
            // The engine is told to cancel only when the task is in it.
            turboIds.remove(id)?.let { turboIdToRoomId.remove(it); client.cancel(it) }
        }
        // For a tree task this is the cache copy, not the document in the tree.
        val out = outputFile(task)
        out.delete()
        // TurboClient keeps a paused task's parts in "<dir>/.<name>.parts"
        File(out.parentFile, ".${out.name}.parts").deleteRecursively()
        // The tree document is looked up only for finished tasks. create is false, so no folders
        // are made, and errors are ignored.
        if (isTree(task.savePath) && task.status == STATUS_DONE) runCatching { treeDocument(task, false)?.delete() }
        // The row goes last, after the files, and then the service state is updated.
        dao.delete(id)
        onTaskFinished()
    }

    internal fun onTaskFinished() = updateForeground()

    private suspend fun start(task: DownloadTaskEntity) {
        // mkdirs also creates the subfolders named in fileName, such as Folder/sub for
        // Folder/sub/file.
        val dest = outputFile(task).apply { parentFile?.mkdirs() }
        lock.withLock {
            // The engine is swapped only while it runs no task, so shutdown does not drop a
            // running download.
            if (turboIds.isEmpty()) {
                val config = engineConfig()
                if (config != client.config) {
                    // Order matters: stop collecting the old engine, shut it down, then build the
                    // new one and start listening before the submit below.
                    listener.cancel()
                    client.shutdown()
                    client = TurboClient(config)
                    listener = listen(client)
                }
            }
            // Stays waiting until the first Metadata event sets it to downloading.
            dao.updateStatus(task.id, STATUS_WAITING)
            turboOutputs[task.id] = dest
            // A stored totalSize of 0 or less is passed as -1, the unknown size.
            val turboId = client.submit(
                DownloadRequest(task.url, dest, headersOf(task), task.totalSize.takeIf { it > 0 } ?: -1L),
            )
            // Both directions are recorded under the lock, so any event for turboId, which also
            // needs the lock, is handled after they exist.
            turboIds[task.id] = turboId
            turboIdToRoomId[turboId] = task.id
        }
        // Runs outside the lock; it reads only turboIds and the stats flow.
        updateForeground()
    }

    private fun engineConfig(): TurboConfig {
        // Settings below 1 are raised to 1, so a stored 0 still gives one connection and one task
        // slot.
        val threads = downloadThreads().coerceAtLeast(1)
        val concurrent = maxConcurrentDownloads().coerceAtLeast(1)
        // A blank DoH URL selects system DNS. start compares the result with client.config to
        // decide whether to swap engines.
        return TurboConfig(
            connections = threads,
            maxConcurrentDownloads = concurrent,
            globalSpeedLimitBytesPerSec = downloadSpeedLimit(),
            maxRetries = downloadRetryCount(),
            ignoreSsl = ignoreSslCert(),
            dnsMode = dohUrl().takeIf { it.isNotBlank() }?.let { DnsMode.DoH(it) } ?: DnsMode.System,
            warmUp = warmUpConnections(),
            slowStart = slowStart(),
            ioBufferSize = ioBufferSizeFor(threads, concurrent),
        )
    }

    // Undispatched, so the collector is subscribed before the first submit: the engine drops events no one collects.
    private fun listen(engine: TurboClient): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        // Each event waits for the lock, so events are handled one at a time, in order.
        engine.events.collect { event -> lock.withLock { onEvent(event) } }
    }

    private suspend fun onEvent(event: TurboEvent) {
        val id = turboIdToRoomId[event.taskId] ?: return
        when (event) {
            is TurboEvent.Metadata -> {
                // A size of 0 or less is ignored, keeping any size known earlier.
                if (event.totalBytes > 0) taskSizes[id] = event.totalBytes
                metadataAtMs[id] = System.currentTimeMillis()
                // The row is read so that its downloadedSize is written back unchanged while the
                // status becomes downloading. The total prefers taskSizes, then the row, then 0.
                val row = dao.get(id)
                dao.updateProgress(id, STATUS_DOWNLOADING, row?.downloadedSize ?: 0L, taskSizes[id] ?: row?.totalSize ?: 0L)
            }
            is TurboEvent.Progress -> {
                // Progress updates only memory and the stats flow; the row's sizes are written at
                // Metadata and at completion.
                val p = event.progress
                lastSeenBytes[id] = p.downloadedBytes
                _stats.update { it + (id to DownloadStats(p.downloadedBytes, p.totalBytes, p.bytesPerSecond, p.activeConnections)) }
                val now = System.currentTimeMillis()
                // At most one refresh per second, and only when speed is shown: ticks at t, t+400,
                // t+800 and t+1200 ms refresh at t and t+1200.
                if (notificationShowSpeed() && now - notifiedAtMs >= 1000L) {
                    notifiedAtMs = now
                    updateForeground()
                }
            }
            is TurboEvent.Completed -> onCompleted(id, event)
            is TurboEvent.Failed -> TaskFailureHandler(id, event, this).run()
            else -> Unit
        }
    }

    private suspend fun onCompleted(id: Long, event: TurboEvent.Completed) {
        // The maps are cleared first, so updateForeground and resume no longer count the task as
        // running.
        turboIds.remove(id)?.let { turboIdToRoomId.remove(it) }
        _stats.update { it - id }
        lastSeenBytes.remove(id)
        taskSizes.remove(id)
        turboOutputs.remove(id)
        // Logged only when a Metadata event had arrived.
        metadataAtMs.remove(id)?.let { Log.i(TAG, "task $id done: ${event.totalBytes} B in ${System.currentTimeMillis() - it} ms") }
        val task = dao.get(id)
        // Only a tree task is copied out of the cache, and a failed copy is captured rather than
        // thrown. A row deleted meanwhile gets no copy, and the later update matches no row.
        val copyError = if (task != null && isTree(task.savePath)) runCatching { copyToTree(event.file, task) }.exceptionOrNull() else null
        if (copyError == null) {
            // Both sizes become the engine's final byte count.
            dao.updateProgress(id, STATUS_DONE, event.totalBytes, event.totalBytes)
        } else {
            // A failed copy marks the row failed with the exception's message, or its text when
            // the message is null; the cache file stays in place.
            dao.updateStatus(id, STATUS_FAILED)
            dao.updateError(id, copyError.message ?: copyError.toString())
        }
        onTaskFinished()
    }

    /** A foreground notification while tasks run, when keep-downloading-when-locked is on. */
    private fun updateForeground() {
        val intent = Intent(context, DownloadService::class.java)
        val running = turboIds.size
        // Stops when no task runs or the setting is off; stopService is sent only if this manager
        // started the service.
        if (running == 0 || !keepDownloadWhenLocked()) {
            if (serviceStarted) context.stopService(intent)
            serviceStarted = false
            return
        }
        // Sum of the current speeds of all tasks in stats.
        val speed = _stats.value.values.sumOf { it.speedBytesPerSec }
        val text = "$running 个任务下载中" +
            if (notificationShowSpeed()) " · ${Formatter.formatFileSize(context, speed)}/s" else ""
        // Every call sends a new start, which is how DownloadService replaces the notification
        // text.
        ContextCompat.startForegroundService(context, intent.putExtra(DownloadService.EXTRA_TEXT, text))
        serviceStarted = true
    }

    /** The file the engine writes: in the folder, or in the cache until it is copied into a SAF tree. */
    private fun outputFile(task: DownloadTaskEntity): File =
        if (isTree(task.savePath)) File(context.cacheDir, "turbo/${task.id}/${task.fileName}")
        else File(task.savePath, task.fileName)

    private fun isTree(path: String) = path.startsWith("content://")

    /** The document of [task] in its SAF tree, its folders made when [create]; null when missing. */
    private fun treeDocument(task: DownloadTaskEntity, create: Boolean): DocumentFile? {
        var dir = DocumentFile.fromTreeUri(context, Uri.parse(task.savePath)) ?: return null
        // Blank segments are dropped, so "A//b.zip" walks folder A and then looks for file b.zip.
        val names = task.fileName.split('/').filter { it.isNotBlank() }
        for (name in names.dropLast(1)) {
            // An existing folder is reused; without create, a missing folder ends the walk with
            // null.
            dir = dir.findFile(name) ?: (if (create) dir.createDirectory(name) else null) ?: return null
        }
        // An existing file of that name is reused, so a new copy overwrites it instead of adding a
        // second file.
        return dir.findFile(names.last()) ?: if (create) dir.createFile("application/octet-stream", names.last()) else null
    }

    private fun copyToTree(file: File, task: DownloadTaskEntity) {
        val doc = treeDocument(task, true) ?: throw IOException("无法写入下载目录")
        // Mode "wt" truncates the document before writing.
        val out = context.contentResolver.openOutputStream(doc.uri, "wt") ?: throw IOException("无法写入下载目录")
        out.use { o -> file.inputStream().use { it.copyTo(o) } }
        // The cache file is removed only after the copy finished without throwing.
        file.delete()
    }

    private fun headersOf(task: DownloadTaskEntity): Map<String, String> {
        // A blank column reads as no headers; every value is read as a string.
        val json = JSONObject(task.requestHeadersJson.ifBlank { "{}" })
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    /**
     * Prefers the size the engine reported over the row's stored size.
     */
    internal fun pickAliveDiagTargetSizeOf(task: DownloadTaskEntity): Long =
        taskSizes[task.id]?.takeIf { it > 0 } ?: task.totalSize

    /** The newest task whose link still answers. */
    private suspend fun pickAliveDiagTarget(): DownloadTaskEntity? =
        dao.observeAll().first()
            .sortedWith(DiagTargetComparator(CreateTimeDescendingComparator(), this))
            .firstOrNull { TurboDiagnostics.probeAlive(it.url, headersOf(it)) == null }

    /** Speed per connection count on [url], or on the newest task's link when [url] is null. */
    suspend fun diagnoseConnections(url: String? = null, headers: Map<String, String> = emptyMap(), reason: String = "手动") {
        // With an explicit url, no task is probed and the passed headers are used; otherwise the
        // target task supplies the link, headers and size hint.
        val target = if (url == null) pickAliveDiagTarget() else null
        // With no link, a message is left in diagnoseStatus and the method returns.
        val link = url ?: target?.url ?: return run { diagnoseStatus = "❌ 没有可用的任务链接" }
        val onTier = DiagnoseConnectionResult(Ref.IntRef(), this, CONNECTION_TIERS)
        diagnoseStatus = "运行中 0/${CONNECTION_TIERS.size}"
        // The size hint is -1 when unknown; sample files go under the cache's diagnose folder.
        val results = sweepConnections(
            link, target?.let(::headersOf) ?: headers, CONNECTION_TIERS, { onTier(it) }, DIAG_GAP_MS,
            target?.let(::pickAliveDiagTargetSizeOf)?.takeIf { it > 0 } ?: -1L, DIAG_WINDOW_MS, File(context.cacheDir, "diagnose"),
        )
        reportDiagnose("连接数诊断（$reason）", link, results)
    }

    /** Speed with 1, 2, 3 tasks at once on the newest task's link. */
    suspend fun diagnoseConcurrentTasks() {
        // Always measures an alive task's link; there is no explicit URL here.
        val target = pickAliveDiagTarget() ?: return run { diagnoseStatus = "❌ 没有可用的任务链接" }
        val onTier = DiagnoseConcurrentResult(Ref.IntRef(), this, TASK_TIERS)
        diagnoseStatus = "运行中（并发任务）0/${TASK_TIERS.size}"
        // Each task in a tier uses the configured thread count, at least 1.
        val results = sweepConcurrentTasks(
            target.url, headersOf(target), TASK_TIERS, { onTier(it) }, DIAG_GAP_MS,
            pickAliveDiagTargetSizeOf(target).takeIf { it > 0 } ?: -1L, downloadThreads().coerceAtLeast(1),
            DIAG_WINDOW_MS, File(context.cacheDir, "diagnose"),
        )
        reportDiagnose("并发任务诊断", target.url, results)
    }

    private fun reportDiagnose(title: String, url: String, results: List<ConnectionTierResult>) {
        // The report has a title line with the time, then the URL, then one line per tier.
        val text = buildString {
            appendLine("$title  ${Date()}")
            appendLine(url)
            for (r in results) {
                appendLine(
                    if (r.error != null) "${r.axisLabel}：❌ ${r.error}"
                    else String.format("%s：%.2f MB/s（峰值连接 %d）", r.axisLabel, r.mbPerSec, r.peakConnections),
                )
            }
        }
        diagnoseLastResult = text
        Log.i(TAG, text)
        // Saving the copy is best effort; a write failure is ignored.
        runCatching { File(context.filesDir, "diagnose_last.txt").writeText(text) }
        // Only tiers without an error compete. If every tier failed, the status shows the first
        // error, or a no-result text when the list is empty.
        val best = results.filter { it.error == null }.maxByOrNull { it.mbPerSec }
        diagnoseStatus = if (best != null) String.format("✅ 完成：最快 %s → %.2f MB/s", best.axisLabel, best.mbPerSec)
        else "❌ 诊断失败：${results.firstOrNull()?.error ?: "无结果"}"
    }

    companion object {
        internal const val TAG = "IxsaNex-DL"

        /** The live managers: a recreated activity makes a new one while its retained ViewModels keep the first. */
        private val managers = Collections.newSetFromMap(WeakHashMap<TurboDownloadManager, Boolean>())
        /** Asks for storage permission through the current activity, whichever manager enqueues. */
        @Volatile private var storagePermissionProvider: (suspend () -> Boolean)? = null

        // download_task.status
        const val STATUS_WAITING = 0
        const val STATUS_DOWNLOADING = 1
        const val STATUS_PAUSED = 2
        const val STATUS_DONE = 3
        const val STATUS_FAILED = 4

        /** Each tier runs 15 s: four tiers are about a minute. */
        private val CONNECTION_TIERS = listOf(1, 4, 8, 16)
        /**
         * Number of simultaneous tasks in each tier of diagnoseConcurrentTasks.
         */
        private val TASK_TIERS = listOf(1, 2, 3)
        private const val DIAG_WINDOW_MS = 15_000L
        /**
         * The rest between one tier and the next, passed to both sweeps.
         */
        private const val DIAG_GAP_MS = 1_000L
    }
}
