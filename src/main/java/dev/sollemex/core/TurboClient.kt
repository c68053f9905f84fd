/*
 * Queues download tasks on an IO scope whose SupervisorJob keeps one child's failure from
 * cancelling the scope, runs at most a semaphore's worth at once, and reports each task's life as
 * events on a shared flow. submit registers a Task, emits Created and QUEUED, and launches run.
 * Under a permit, run emits PROBING, hands the task to the backend the resolver picks, emits
 * MERGING, merges the ordered parts into the destination and deletes the part directory. Each Task
 * is the backend's context: it gives the per-task config, part directory, progress and metadata
 * reporting, and throttle through pace, one rate budget shared by all tasks.
 */
package dev.sollemex.core

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Turbo 下载引擎。[submit] 排入一个任务（同时运行的不超过 [TurboConfig.maxConcurrentDownloads]），
 * 状态与进度经 [events] 发出。分块放在 `<存储目录>/.<文件名>.parts`，暂停后再次 [submit] 同一目标即续传。
 */
class TurboClient(
    val config: TurboConfig,
    /** 按请求挑后端；缺省一律用内置 HTTP 后端。 */
    backends: BackendResolver? = null,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built from the caller's config as given, so it keeps maxRetries even when taskConfig zeroes
     * it.
     */
    private val builtin = TurboBackends.builtinHttp(config)
    private val resolver = backends ?: BackendResolver { builtin }
    /**
     * With autoResume off, tasks see this copy with maxRetries 0, so a failed segment is not
     * retried.
     */
    private val taskConfig = if (config.autoResume) config else config.copy(maxRetries = 0)
    /**
     * Semaphore needs a positive permit count; 0 or a negative setting still lets one task run at
     * a time.
     */
    private val slots = Semaphore(config.maxConcurrentDownloads.coerceAtLeast(1))
    private val ids = AtomicLong(0L)
    private val tasks = ConcurrentHashMap<Long, Task>()
    /**
     * The extra buffer lets tryEmit succeed without suspending while there is room; with no
     * subscriber an event is simply dropped.
     */
    private val _events = MutableSharedFlow<TurboEvent>(extraBufferCapacity = 1024)
    private val paceLock = Any()
    /**
     * Next reserved send time on the System.nanoTime scale, read and written only under paceLock.
     */
    private var paceAt = 0L

    val events: Flow<TurboEvent> = _events.asSharedFlow()

    fun submit(request: DownloadRequest): Long {
        // Ids start at 1 and are never reused within one client.
        val task = Task(ids.incrementAndGet(), request)
        tasks[task.taskId] = task
        _events.tryEmit(TurboEvent.Created(task.taskId, request))
        _events.tryEmit(TurboEvent.StateChanged(task.taskId, TaskState.QUEUED))
        // Started lazily so task.job is assigned before run can execute, since stop and isActive
        // read this lateinit field.
        task.job = scope.launch(start = CoroutineStart.LAZY) { run(task) }
        task.job.start()
        return task.taskId
    }

    /** 等任务结束：完成时返回目标文件；失败、暂停或取消时抛出带原因的 IllegalStateException。 */
    suspend fun await(id: Long): File =
        (tasks[id] ?: throw IllegalArgumentException("未知任务 $id")).done.await()

    /** 暂停：停下并保留分块，任务真正停住后返回。 */
    suspend fun pause(id: Long) = stop(id, TaskState.PAUSED)

    /** 取消：停下并删掉分块。 */
    suspend fun cancel(id: Long) = stop(id, TaskState.CANCELED)

    /** 停掉全部任务（分块保留），此后不再可用。 */
    fun shutdown() {
        scope.cancel()
    }

    private suspend fun stop(id: Long, state: TaskState) {
        val task = tasks[id] ?: return
        // A finished job has already completed done, so pausing or cancelling it changes nothing.
        if (task.job.isCompleted) return
        // Set before cancelling so the CancellationException handler in run can tell pause from
        // cancel.
        task.stopAs = state
        // Returns only after run's catch block has finished, which is why pause returns once the
        // task has actually stopped.
        task.job.cancelAndJoin()
    }

    private suspend fun run(task: Task) {
        val id = task.taskId
        try {
            val file = slots.withPermit {
                // Emitted only after a permit is taken; until then the task stays QUEUED.
                _events.emit(TurboEvent.StateChanged(id, TaskState.PROBING))
                if (!config.restoreOnStart) task.workDir.deleteRecursively()
                val result = resolver.resolve(task.request).download(task)
                _events.emit(TurboEvent.StateChanged(id, TaskState.MERGING))
                val dest = task.request.destination
                if (!PartMerger.merge(result.orderedParts, dest)) throw IOException("合并分块失败")
                // Parts are removed only after a successful merge; a false from merge goes to the
                // failure path and keeps them.
                task.workDir.deleteRecursively()
                dest
            }
            _events.emit(TurboEvent.Completed(id, file, file.length()))
            _events.emit(TurboEvent.StateChanged(id, TaskState.COMPLETED))
            task.done.complete(file)
        } catch (e: CancellationException) {
            // 暂停（及 shutdown）保留分块，取消删掉
            val state = task.stopAs ?: TaskState.PAUSED
            if (state == TaskState.CANCELED) task.workDir.deleteRecursively()
            // tryEmit never suspends, so the final state is still attempted inside this cancelled
            // coroutine.
            _events.tryEmit(TurboEvent.StateChanged(id, state))
            task.done.completeExceptionally(IllegalStateException(if (state == TaskState.CANCELED) "任务已取消" else "任务已暂停"))
        } catch (e: Throwable) {
            val reason = e.message ?: e.toString()
            _events.emit(TurboEvent.Failed(id, reason))
            _events.emit(TurboEvent.StateChanged(id, TaskState.FAILED))
            task.done.completeExceptionally(IllegalStateException(reason))
        }
    }

    /** 全局限速：每批字节按限速预约一个时刻，超前就挂起等待；空闲后最多攒 200ms 的额度。 */
    private suspend fun pace(bytes: Long) {
        val limit = config.globalSpeedLimitBytesPerSec
        if (limit <= 0L || bytes <= 0L) return
        val waitNs = synchronized(paceLock) {
            val now = System.nanoTime()
            // Idle time earns at most 200 ms of credit. With limit 1,000,000 B/s and 500,000 bytes
            // after a long pause: paceAt = now - 200 ms + 500 ms, so this call waits 300 ms.
            paceAt = maxOf(paceAt, now - 200_000_000L) + bytes * 1_000_000_000L / limit
            paceAt - now
        }
        // Converts to whole milliseconds, so a wait under 1 ms becomes delay(0).
        if (waitNs > 0L) delay(waitNs / 1_000_000L)
    }

    private inner class Task(override val taskId: Long, override val request: DownloadRequest) : BackendContext {
        lateinit var job: Job
        val done = CompletableDeferred<File>()
        /**
         * Volatile because stop writes it from the caller's thread while run and the backend read
         * it on IO threads.
         */
        @Volatile var stopAs: TaskState? = null
        @Volatile private var total = request.expectedSizeBytes
        private var lastAt = 0L
        private var lastBytes = 0L

        override val config: TurboConfig get() = taskConfig
        /**
         * The directory name depends only on the destination's file name, so submitting the same
         * destination again finds the same parts; absoluteFile gives a relative destination a
         * parent.
         */
        override val workDir: File = File(
            taskConfig.storeDirectory ?: request.destination.absoluteFile.parentFile,
            ".${request.destination.name}.parts",
        )
        /**
         * Turns false as soon as pause or cancel sets stopAs, before the job's cancellation takes
         * effect.
         */
        override val isActive: Boolean get() = stopAs == null && job.isActive

        override suspend fun throttle(bytes: Long) = pace(bytes)

        override suspend fun reportProgress(absoluteBytes: Long, activeConnections: Int) {
            val now = System.currentTimeMillis()
            // lastAt and lastBytes are guarded by the Task's monitor; the return inside the inline
            // block leaves reportProgress without emitting.
            val progress = synchronized(this) {
                // 每 200ms 至多一次；到达总长的那次总会发出
                if (now - lastAt < 200L && (total <= 0 || absoluteBytes < total)) return
                // The first report has speed 0. Example: lastAt 1000 ms with 0 bytes, now 1250 ms
                // with 500,000 bytes gives 500,000 × 1000 / 250 = 2,000,000 B/s.
                val speed = if (lastAt > 0 && now > lastAt) (absoluteBytes - lastBytes).coerceAtLeast(0L) * 1000 / (now - lastAt) else 0L
                lastAt = now
                lastBytes = absoluteBytes
                TaskProgress(absoluteBytes, total, activeConnections, speed)
            }
            _events.tryEmit(TurboEvent.Progress(taskId, progress))
        }

        override fun reportTotalSize(total: Long) {
            // Only stored; the next progress and metadata events carry it.
            this.total = total
        }

        override fun reportMetadata(
            suggestedFileName: String?, contentType: String?, etag: String?, lastModified: String?,
            probeMs: Long, resumeNote: String, supportsRange: Boolean, resolvedUrl: String?,
        ) {
            // Carries whatever total was last reported, and falls back to the request URL when no
            // resolved URL is given.
            _events.tryEmit(
                TurboEvent.Metadata(
                    taskId, suggestedFileName, contentType, etag, lastModified, total, supportsRange,
                    resolvedUrl ?: request.url, probeMs, resumeNote,
                ),
            )
            _events.tryEmit(TurboEvent.StateChanged(taskId, TaskState.DOWNLOADING))
        }
    }
}
