package com.ixsanex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.Pan123Link
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 123云盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除与重命名。
 * 每次请求前经 [tokenProvider] 取当前账号的 Token；下载交给 [downloadManager]。
 */
class Pan123CloudViewModel(
    private val api: Pan123Api,
    private val tokenProvider: suspend () -> String?,
    private val downloadManager: TurboDownloadManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow<Pan123CloudUiState>(Pan123CloudUiState.Loading)
    val uiState: StateFlow<Pan123CloudUiState> = _uiState.asStateFlow()

    /** 移动时选目标文件夹用的目录状态，与主列表分开。 */
    private val _moveUiState = MutableStateFlow<Pan123CloudUiState>(Pan123CloudUiState.Loading)
    val moveUiState: StateFlow<Pan123CloudUiState> = _moveUiState.asStateFlow()

    var isRefreshing by mutableStateOf(false); private set
    var multiSelectMode by mutableStateOf(false); private set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet()); private set
    /** 操作面板所针对的文件。 */
    var actionFile by mutableStateOf<ShareFile?>(null); private set
    var isOperating by mutableStateOf(false); private set
    var folderProgress by mutableStateOf<String?>(null); private set
    var cloudMessage by mutableStateOf<String?>(null); private set
    /** 待确认的下载直链。 */
    var downloadLink by mutableStateOf<String?>(null); private set
    var shareResult by mutableStateOf<String?>(null); private set
    /** 大于 0 时有下载刚加入下载页。 */
    var downloadTriggered by mutableIntStateOf(0); private set

    /** 根目录之下逐层打开的文件夹。 */
    private val path = mutableListOf<ShareFile>()
    private val movePath = mutableListOf<ShareFile>()
    private var pendingDownload: Pan123Link? = null
    private var loadJob: Job? = null
    private var moveJob: Job? = null
    private var operation: Job? = null

    init {
        loadRoot()
    }

    private suspend fun token(): String = tokenProvider() ?: throw IOException("请先登录123云盘")

    private fun load(target: MutableStateFlow<Pan123CloudUiState>, stack: List<ShareFile>, refreshing: Boolean = false): Job {
        val dirId = stack.lastOrNull()?.fid ?: "0"
        if (refreshing) isRefreshing = true else target.value = Pan123CloudUiState.Loading
        return viewModelScope.launch {
            target.value = try {
                Pan123CloudUiState.Loaded(api.listFiles(token(), dirId), stack.map { it.fname }, dirId)
            } catch (e: IOException) {
                Pan123CloudUiState.Error(e.message ?: "加载失败")
            }
            if (refreshing) isRefreshing = false
        }
    }

    private fun loadCurrent(refreshing: Boolean = false) {
        loadJob?.cancel()
        exitMultiSelect()
        loadJob = load(_uiState, path.toList(), refreshing)
    }

    fun loadRoot() { path.clear(); loadCurrent() }
    fun refresh() = loadCurrent(refreshing = true)
    fun openFolder(file: ShareFile) { path += file; loadCurrent() }
    fun back() { if (path.isNotEmpty()) { path.removeAt(path.lastIndex); loadCurrent() } }
    /** 0 为根目录，i 为 pathNames[i - 1]。 */
    fun navigateToLevel(level: Int) { while (path.size > level) path.removeAt(path.lastIndex); loadCurrent() }

    fun openActions(file: ShareFile) { actionFile = file }
    fun dismissActions() { actionFile = null }

    fun enterMultiSelect(file: ShareFile) { multiSelectMode = true; selected = setOf(file) }
    fun exitMultiSelect() { multiSelectMode = false; selected = emptySet() }
    fun toggleSelect(file: ShareFile) { selected = if (file in selected) selected - file else selected + file }
    /** 已全选（个数相同）时清空，否则选中 [files]。 */
    fun toggleSelectAll(files: List<ShareFile>) { selected = if (selected.size == files.size) emptySet() else files.toSet() }

    fun consumeMessage() { cloudMessage = null }
    fun consumeDownloadTriggered() { downloadTriggered = 0 }
    fun dismissShareResult() { shareResult = null }

    /** 在 [isOperating] 下运行 [block]；出错的消息进 [cloudMessage]，成功后显示 [done] 并刷新当前目录。 */
    private fun operate(done: String?, reload: Boolean = true, block: suspend (token: String) -> Unit) {
        operation = viewModelScope.launch {
            isOperating = true
            try {
                block(token())
                if (done != null) cloudMessage = done
                if (reload) loadCurrent(refreshing = true)
            } catch (e: IOException) {
                cloudMessage = e.message ?: "操作失败"
            } finally {
                isOperating = false
                folderProgress = null
            }
        }
    }

    fun renameFile(name: String) {
        val file = actionFile ?: return
        operate("已重命名") { api.rename(it, file.fid, name) }
    }

    fun deleteFile() {
        val file = actionFile ?: return
        actionFile = null
        operate("已删除") { api.delete(it, listOf(file.fid)) }
    }

    fun deleteSelected() {
        val ids = selected.map { it.fid }
        exitMultiSelect()
        operate("已删除 ${ids.size} 项") { api.delete(it, ids) }
    }

    fun moveFile(toDirId: String) {
        val file = actionFile ?: return
        operate("已移动") { api.move(it, listOf(file.fid), toDirId) }
    }

    fun moveSelected(toDirId: String) {
        val ids = selected.map { it.fid }
        exitMultiSelect()
        operate("已移动 ${ids.size} 项") { api.move(it, ids, toDirId) }
    }

    /** [needPwd] 时带提取码（[passcode] 为空则生成 4 位）；[days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(needPwd: Boolean, passcode: String, days: Int) {
        val file = actionFile ?: return
        share(listOf(file), needPwd, passcode, days) { actionFile = null }
    }

    fun shareSelected(needPwd: Boolean, passcode: String, days: Int) =
        share(selected.toList(), needPwd, passcode, days) { exitMultiSelect() }

    private fun share(files: List<ShareFile>, needPwd: Boolean, passcode: String, days: Int, onShared: () -> Unit) =
        operate(null, reload = false) { token ->
            val name = files.first().fname + if (files.size > 1) " 等 ${files.size} 个文件" else ""
            val pwd = if (!needPwd) "" else passcode.ifBlank { (1..4).map { PWD_CHARS.random() }.joinToString("") }
            val (url, code) = api.createShare(token, files.map { it.fid }, name, pwd, days)
            shareResult = if (code.isBlank()) "链接：$url" else "链接：$url\n提取码：$code"
            onShared()
        }

    /** 取单个文件的直链，待 [startDownload] 确认。 */
    fun downloadFile() {
        val file = actionFile ?: return
        operate(null, reload = false) { token ->
            val link = api.getDownloadLink(token, file)
            pendingDownload = link
            downloadLink = link.url
        }
    }

    fun startDownload() {
        val link = pendingDownload ?: return
        viewModelScope.launch {
            downloadManager.enqueue(link.url, link.name, api.downloadHeaders())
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

    /** 文件夹展开为其中全部文件（按原目录结构保存），逐个加入下载；[cancelDownload] 可中途停下。 */
    private fun downloadAll(files: List<ShareFile>) = operate(null, reload = false) { token ->
        val all = mutableListOf<Pair<ShareFile, String>>() // 文件与保存路径
        suspend fun collect(file: ShareFile, dir: String) {
            if (!file.isdir) { all += file to dir + file.fname; return }
            folderProgress = "正在读取「${file.fname}」…"
            api.listFiles(token, file.fid).forEach { collect(it, dir + file.fname + "/") }
        }
        files.forEach { collect(it, "") }
        all.forEachIndexed { i, (file, savePath) ->
            downloadManager.enqueue(api.getDownloadLink(token, file).url, savePath, api.downloadHeaders())
            folderProgress = "已加入 ${i + 1} / ${all.size}"
        }
        cloudMessage = "已加入 ${all.size} 个文件到下载"
        if (all.isNotEmpty()) downloadTriggered++
    }

    fun cancelDownload() { operation?.cancel() }

    private fun loadMove() {
        moveJob?.cancel()
        moveJob = load(_moveUiState, movePath.toList())
    }

    fun openMoveRoot() { movePath.clear(); loadMove() }
    fun openMoveFolder(dir: ShareFile) { movePath += dir; loadMove() }
    fun moveBack() { if (movePath.isNotEmpty()) { movePath.removeAt(movePath.lastIndex); loadMove() } }
    fun moveNavigateToLevel(level: Int) { while (movePath.size > level) movePath.removeAt(movePath.lastIndex); loadMove() }

    class Factory(
        private val api: Pan123Api,
        private val tokenProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(Pan123CloudViewModel::class.java))
            return Pan123CloudViewModel(api, tokenProvider, downloadManager) as T
        }
    }

    private companion object {
        const val PWD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"
    }
}
