/*
 * Holds the browsing and file-operation state shared by the cloud drive view models. Two directory
 * views run side by side: the main list (_uiState with path) and the move picker (_moveUiState
 * with movePath), each filled by load from the subclass's list. Every cloud action goes through
 * operate, which sets isOperating, reports failures that isFailure accepts in cloudMessage and
 * usually reloads the list. downloadFile fetches one link and waits for startDownload, while
 * downloadAll expands folders and enqueues each file itself.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 各网盘浏览器共用的部分：目录导航、多选、操作面板的文件、单个 / 批量的下载、分享、移动、删除与重命名，
 * 移动时选目标文件夹的目录状态。目录状态 [S] 由各网盘的 [loading] / [error] / [loaded] 构造；
 * 请求带的凭据 [C] 由 [credential] 取，各网盘的接口由下面的抽象函数调用；下载交给 [downloadManager]。
 * 子类在自己的属性都初始化之后调用 [loadRoot]。
 */
abstract class DriveBrowserViewModel<S, C>(
    private val downloadManager: TurboDownloadManager,
    private val loading: S,
    private val error: (message: String) -> S,
    private val loaded: (files: List<ShareFile>, pathNames: List<String>, dirId: String) -> S,
    /** 根目录的 id。 */
    private val rootId: String = "0",
) : ViewModel() {

    private val _uiState = MutableStateFlow(loading)
    val uiState: StateFlow<S> = _uiState.asStateFlow()

    /** 移动时选目标文件夹用的目录状态，与主列表分开。 */
    private val _moveUiState = MutableStateFlow(loading)
    val moveUiState: StateFlow<S> = _moveUiState.asStateFlow()

    /**
     * Set only by refresh loads, which leave the current content up; other loads show the loading
     * state instead.
     */
    var isRefreshing by mutableStateOf(false); private set
    var multiSelectMode by mutableStateOf(false); protected set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet()); private set
    /** 操作面板所针对的文件。 */
    var actionFile by mutableStateOf<ShareFile?>(null); protected set
    var isOperating by mutableStateOf(false); private set
    var folderProgress by mutableStateOf<String?>(null); private set
    var cloudMessage by mutableStateOf<String?>(null); private set
    /** 待确认的下载直链。 */
    var downloadLink by mutableStateOf<String?>(null); private set
    var shareResult by mutableStateOf<String?>(null); private set
    /** 大于 0 时有下载刚加入下载页。 */
    var downloadTriggered by mutableIntStateOf(0); private set

    /** 根目录之下逐层打开的文件夹。 */
    protected val path = mutableListOf<ShareFile>()
    protected val movePath = mutableListOf<ShareFile>()
    /** 待 [startDownload] 确认的直链、保存名与请求头。 */
    private var pendingDownload: Triple<String, String, Map<String, String>>? = null
    /**
     * Each new main load cancels loadJob and each move load cancels moveJob, so a slower earlier
     * listing cannot overwrite a later one.
     */
    private var loadJob: Job? = null
    private var moveJob: Job? = null
    /**
     * The latest operate job; cancelDownload cancels it whatever it is doing.
     */
    private var operation: Job? = null

    /** 当前账号的凭据；未登录时抛出网盘的失败（见 [isFailure]）。 */
    protected abstract suspend fun credential(): C

    /** [stack]（根目录之下逐层的文件夹）所指目录中的全部文件。 */
    protected abstract suspend fun list(credential: C, stack: List<ShareFile>): List<ShareFile>

    protected abstract suspend fun rename(credential: C, id: String, name: String)

    protected abstract suspend fun delete(credential: C, ids: List<String>)

    protected abstract suspend fun move(credential: C, ids: List<String>, toDirId: String)

    /** [files] 的下载直链，与 [files] 一一对应；取不到的为 null。 */
    protected abstract suspend fun downloadUrls(credential: C, files: List<ShareFile>): List<String?>

    /** 下载时带的请求头。 */
    protected open fun downloadHeaders(credential: C): Map<String, String> = emptyMap()

    /** 一次取直链的文件数（同一文件夹内）；为 1 时逐个取。 */
    protected open val linkBatch = 1

    /** 网盘接口用来指称 [file] 的 id；按路径操作的网盘换成路径。 */
    protected open fun idOf(file: ShareFile) = file.fid

    /** 显示给用户的网盘失败（其消息进 [cloudMessage] 或错误状态）；其余异常照常抛出。 */
    protected open fun isFailure(e: Exception) = e is IOException

    /** [stack] 所指目录的 id：最后一层文件夹的 fid，根目录为 [rootId]。 */
    protected fun dirIdOf(stack: List<ShareFile>) = stack.lastOrNull()?.fid ?: rootId

    /**
     * Folder names are taken now; the listing, credential included, runs in the coroutine and only
     * then replaces the target state.
     */
    private fun load(target: MutableStateFlow<S>, stack: List<ShareFile>, refresh: Boolean = false): Job {
        val names = stack.map { it.fname }
        if (refresh) isRefreshing = true else target.value = loading
        return viewModelScope.launch {
            target.value = try {
                loaded(list(credential(), stack), names, dirIdOf(stack))
            } catch (e: Exception) {
                // Anything isFailure rejects is rethrown; with the checks shown, that includes the
                // CancellationException of a superseded load.
                if (!isFailure(e)) throw e
                error(e.message ?: "加载失败")
            }
            if (refresh) isRefreshing = false
        }
    }

    /**
     * Multi-select is dropped because the selection belongs to the old listing; path is copied so
     * later navigation cannot change what this job lists.
     */
    private fun loadCurrent(refresh: Boolean = false) {
        loadJob?.cancel()
        exitMultiSelect()
        loadJob = load(_uiState, path.toList(), refresh)
    }

    fun loadRoot() { path.clear(); loadCurrent() }
    fun refresh() = loadCurrent(refresh = true)
    fun openFolder(file: ShareFile) { path += file; loadCurrent() }
    fun back() { if (path.isNotEmpty()) { path.removeAt(path.lastIndex); loadCurrent() } }
    /** 0 为根目录，i 为 pathNames[i - 1]。 */
    fun navigateToLevel(level: Int) { while (path.size > level) path.removeAt(path.lastIndex); loadCurrent() }

    fun openActions(file: ShareFile) { actionFile = file }
    fun dismissActions() { actionFile = null }

    fun enterMultiSelect(file: ShareFile) { multiSelectMode = true; selected = setOf(file) }
    fun exitMultiSelect() { multiSelectMode = false; selected = emptySet() }
    open fun toggleSelect(file: ShareFile) { selected = if (file in selected) selected - file else selected + file }
    /** [files] 非空且已全部选中。 */
    fun allSelected(files: List<ShareFile>) = files.isNotEmpty() && selected.containsAll(files)
    /** [files] 已全部选中时清空，否则选中 [files]。 */
    fun toggleSelectAll(files: List<ShareFile>) { selected = if (allSelected(files)) emptySet() else files.toSet() }

    fun consumeMessage() { cloudMessage = null }
    fun consumeDownloadTriggered() { downloadTriggered = 0 }
    fun dismissShareResult() { shareResult = null }

    /** 在 [isOperating] 下运行 [block]；出错的消息进 [cloudMessage]，成功后显示 [done] 并刷新当前目录。 */
    protected fun operate(done: String?, reload: Boolean = true, block: suspend (credential: C) -> Unit) {
        // The job goes into operation, replacing any earlier one without cancelling it.
        operation = viewModelScope.launch {
            isOperating = true
            try {
                // The credential is fetched inside the try, so a missing login is reported like
                // any other failure.
                block(credential())
                if (done != null) cloudMessage = done
                // The reload is a refresh: the list stays visible, and it also ends multi-select.
                if (reload) loadCurrent(refresh = true)
            } catch (e: Exception) {
                if (!isFailure(e)) throw e
                cloudMessage = e.message ?: "操作失败"
            } finally {
                // Runs on success, failure and cancellation, so cancelDownload also clears the
                // progress text.
                isOperating = false
                folderProgress = null
            }
        }
    }

    fun renameFile(name: String) {
        // The id is fixed at call time, and nothing happens when there is no action file.
        // actionFile is left set, unlike in deleteFile, which clears it.
        val id = idOf(actionFile ?: return)
        operate("已重命名") { rename(it, id, name) }
    }

    fun deleteFile() {
        val id = idOf(actionFile ?: return)
        actionFile = null
        operate("已删除") { delete(it, listOf(id)) }
    }

    fun deleteSelected() {
        // Ids are collected before exitMultiSelect empties selected; moveSelected and
        // downloadSelected keep the same order.
        val ids = selected.map(::idOf)
        exitMultiSelect()
        operate("已删除 ${ids.size} 项") { delete(it, ids) }
    }

    open fun moveFile(toDirId: String) {
        val id = idOf(actionFile ?: return)
        operate("已移动") { move(it, listOf(id), toDirId) }
    }

    fun moveSelected(toDirId: String) {
        val ids = selected.map(::idOf)
        exitMultiSelect()
        operate("已移动 ${ids.size} 项") { move(it, ids, toDirId) }
    }

    /**
     * 分享操作面板的文件（[selection] 时为选中项）：[create] 建分享，返回链接与提取码，结果进 [shareResult]；
     * 之后关掉操作面板（或退出多选）。
     */
    protected fun share(selection: Boolean, create: suspend (credential: C, files: List<ShareFile>) -> Pair<String, String>) {
        // The file list is fixed at call time; nothing happens when there is no action file and no
        // selection flag.
        val files = if (selection) selected.toList() else listOf(actionFile ?: return)
        // No done message and no reload, because the listing does not change; the result goes to
        // shareResult instead.
        operate(null, reload = false) { credential ->
            val (url, code) = create(credential, files)
            shareResult = if (code.isBlank()) "链接：$url" else "链接：$url\n提取码：$code"
            // Reached only after create succeeds, so on failure the sheet or the selection stays
            // for another try.
            if (selection) exitMultiSelect() else actionFile = null
        }
    }

    /** 分享的标题：第一个文件名，多个时加上个数。 */
    protected fun titleOf(files: List<ShareFile>) = files.first().fname + if (files.size > 1) " 等 ${files.size} 个文件" else ""

    /** 取单个文件的直链，待 [startDownload] 确认。 */
    open fun downloadFile() {
        val file = actionFile ?: return
        operate(null, reload = false) { credential ->
            val url = downloadUrls(credential, listOf(file)).single() ?: throw IOException("未取得下载链接")
            // Headers are fetched now, with this credential, so startDownload needs no credential
            // of its own.
            pendingDownload = Triple(url, file.fname, downloadHeaders(credential))
            // A non-null link opens the confirmation; pendingDownload keeps the name and headers
            // until startDownload or dismissDownloadDialog.
            downloadLink = url
        }
    }

    fun startDownload() {
        // Returns when nothing is pending; the pending entry stays until dismissDownloadDialog
        // clears it.
        val (url, name, headers) = pendingDownload ?: return
        viewModelScope.launch {
            downloadManager.enqueue(url, name, headers)
            downloadTriggered++
        }
    }

    fun dismissDownloadDialog() {
        downloadLink = null
        pendingDownload = null
    }

    fun downloadFolder() {
        val folder = actionFile ?: return
        downloadAll(listOf(folder))
    }

    fun downloadSelected() {
        val files = selected.toList()
        exitMultiSelect()
        downloadAll(files)
    }

    /**
     * 文件夹展开为其中全部文件，逐个加入下载，保存在当前目录之下的原路径（如 "文档/notes.txt"）；
     * 直链按文件夹每 [linkBatch] 个一取。[cancelDownload] 可中途停下。
     */
    protected fun downloadAll(files: List<ShareFile>) {
        // The current path is fixed now, so navigating while the job runs does not change where
        // folders are read.
        val here = path.toList()
        operate(null, reload = false) { credential ->
            val all = mutableListOf<Pair<List<ShareFile>, ShareFile>>() // 当前目录之下所在的文件夹 to 文件
            // The recursion keeps each file's folder chain relative to the current folder: picking
            // folder 文档, which holds notes.txt and sub/a.png, yields ([文档], notes.txt) and ([文档,
            // sub], a.png).
            suspend fun collect(dir: List<ShareFile>, file: ShareFile) {
                if (!file.isdir) { all += dir to file; return }
                folderProgress = "正在读取「${file.fname}」…"
                list(credential, here + dir + file).forEach { collect(dir + file, it) }
            }
            files.forEach { collect(emptyList(), it) }
            var added = 0
            // Grouped by folder, so each downloadUrls call holds files from one folder only, taken
            // linkBatch at a time.
            all.groupBy({ it.first }, { it.second }).forEach { (dir, inDir) ->
                inDir.chunked(linkBatch).forEach { chunk ->
                    downloadUrls(credential, chunk).forEachIndexed { i, url ->
                        if (url == null) return@forEachIndexed
                        // The save name joins the relative folder chain and the file name, as in
                        // "文档/sub/a.png"; a file picked directly in the current folder keeps its
                        // bare name.
                        downloadManager.enqueue(url, (dir + chunk[i]).joinToString("/") { it.fname }, downloadHeaders(credential))
                        // Files without a link are skipped and not counted: of 10 files with 2
                        // null links, the last progress reads 8 / 10 and 8 are reported.
                        folderProgress = "已加入 ${++added} / ${all.size}"
                    }
                }
            }
            cloudMessage = "已加入 $added 个文件到下载"
            if (added > 0) downloadTriggered++
        }
    }

    fun cancelDownload() { operation?.cancel() }

    private fun loadMove() {
        moveJob?.cancel()
        moveJob = load(_moveUiState, movePath.toList())
    }

    fun openMoveRoot() { movePath.clear(); loadMove() }
    fun openMoveFolder(dir: ShareFile) { movePath += dir; loadMove() }
    fun moveBack() { if (movePath.isNotEmpty()) { movePath.removeAt(movePath.lastIndex); loadMove() } }
    /**
     * Trims like navigateToLevel: with folders [A, B, C], level 1 leaves [A] and level 0 leaves
     * the root.
     */
    fun moveNavigateToLevel(level: Int) { while (movePath.size > level) movePath.removeAt(movePath.lastIndex); loadMove() }
}
