package com.ixsanex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 迅雷云盘目录的状态；[Loaded.pathNames] 是根目录之下逐层的文件夹名，[Loaded.dirId] 为当前目录（根为 ""）。 */
sealed interface XunleiCloudUiState {
    data object Loading : XunleiCloudUiState
    data class Error(val message: String) : XunleiCloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirId: String) : XunleiCloudUiState
}

/**
 * 迅雷云盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除与重命名。
 * 每次请求前经各 provider 取当前账号的凭据；下载交给 [downloadManager]。
 */
class XunleiCloudViewModel(
    private val api: XunleiApi,
    private val accessTokenProvider: suspend () -> String?,
    private val deviceIdProvider: suspend () -> String?,
    private val captchaTokenProvider: suspend () -> String?,
    private val downloadManager: TurboDownloadManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow<XunleiCloudUiState>(XunleiCloudUiState.Loading)
    val uiState: StateFlow<XunleiCloudUiState> = _uiState.asStateFlow()

    /** 移动时选目标文件夹用的目录状态，与主列表分开。 */
    private val _moveUiState = MutableStateFlow<XunleiCloudUiState>(XunleiCloudUiState.Loading)
    val moveUiState: StateFlow<XunleiCloudUiState> = _moveUiState.asStateFlow()

    var isRefreshing by mutableStateOf(false); private set
    var multiSelectMode by mutableStateOf(false); private set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet()); private set
    /** 操作面板所针对的文件。 */
    var actionFile by mutableStateOf<ShareFile?>(null); private set
    var isOperating by mutableStateOf(false); private set
    var folderProgress by mutableStateOf<String?>(null); private set
    var cloudMessage by mutableStateOf<String?>(null); private set
    var shareResult by mutableStateOf<String?>(null); private set
    /** 大于 0 时有下载刚加入下载页。 */
    var downloadTriggered by mutableIntStateOf(0); private set

    private val path = mutableListOf<ShareFile>()
    private val movePath = mutableListOf<ShareFile>()
    private var loadJob: Job? = null
    private var moveJob: Job? = null
    private var operation: Job? = null

    init {
        loadRoot()
    }

    private suspend fun auth() = XunleiApi.Auth(
        accessTokenProvider()?.takeIf { it.isNotBlank() } ?: throw IOException("请先登录迅雷云盘"),
        deviceIdProvider().orEmpty(), captchaTokenProvider().orEmpty(),
    )

    private fun load(target: MutableStateFlow<XunleiCloudUiState>, stack: List<ShareFile>, refreshing: Boolean = false): Job {
        val dirId = stack.lastOrNull()?.fid ?: ""
        val names = stack.map { it.fname }
        if (refreshing) isRefreshing = true else target.value = XunleiCloudUiState.Loading
        return viewModelScope.launch {
            target.value = try {
                XunleiCloudUiState.Loaded(api.listFiles(auth(), dirId), names, dirId)
            } catch (e: IOException) {
                XunleiCloudUiState.Error(e.message ?: "加载失败")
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

    fun exitMultiSelect() { multiSelectMode = false; selected = emptySet() }
    /** 切换 [file] 的选中；有选中项即处于多选模式。 */
    fun toggleSelect(file: ShareFile) {
        selected = if (file in selected) selected - file else selected + file
        multiSelectMode = selected.isNotEmpty()
    }
    /** 已全选（个数相同）时清空，否则选中 [files]。 */
    fun toggleSelectAll(files: List<ShareFile>) { selected = if (selected.size == files.size) emptySet() else files.toSet() }

    fun consumeMessage() { cloudMessage = null }
    fun consumeDownloadTriggered() { downloadTriggered = 0 }
    fun dismissShareResult() { shareResult = null }

    /** 在 [isOperating] 下运行 [block]；出错的消息进 [cloudMessage]，成功后显示 [done] 并刷新当前目录。 */
    private fun operate(done: String?, reload: Boolean = true, block: suspend (XunleiApi.Auth) -> Unit) {
        operation = viewModelScope.launch {
            isOperating = true
            try {
                block(auth())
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
        actionFile = null
        operate("已移动") { api.move(it, listOf(file.fid), toDirId) }
    }

    fun moveSelected(toDirId: String) {
        val ids = selected.map { it.fid }
        exitMultiSelect()
        operate("已移动 ${ids.size} 项") { api.move(it, ids, toDirId) }
    }

    /** [days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(needPasscode: Boolean, passcode: String, days: Int) {
        val file = actionFile ?: return
        share(listOf(file), needPasscode, passcode, days) { actionFile = null }
    }

    fun shareSelected(needPasscode: Boolean, passcode: String, days: Int) =
        share(selected.toList(), needPasscode, passcode, days) { exitMultiSelect() }

    private fun share(files: List<ShareFile>, needPasscode: Boolean, passcode: String, days: Int, onShared: () -> Unit) =
        operate(null, reload = false) { auth ->
            val (url, code) = api.createShare(auth, files.map { it.fid }, needPasscode, passcode, days)
            shareResult = if (code.isBlank()) "链接：$url" else "链接：$url\n提取码：$code"
            onShared()
        }

    fun downloadFile() { actionFile?.let { downloadAll(listOf(it)) } }

    fun downloadSelected() {
        val files = selected.toList()
        exitMultiSelect()
        downloadAll(files)
    }

    /** 文件夹展开为其中全部文件，逐个加入下载；[cancelDownload] 可中途停下。 */
    private fun downloadAll(files: List<ShareFile>) = operate(null, reload = false) { auth ->
        val all = mutableListOf<ShareFile>()
        suspend fun collect(file: ShareFile) {
            if (!file.isdir) { all += file; return }
            folderProgress = "正在读取「${file.fname}」…"
            api.listFiles(auth, file.fid).forEach { collect(it) }
        }
        files.forEach { collect(it) }
        all.forEachIndexed { i, file ->
            val link = api.getDownloadLink(auth, file.fid)
            downloadManager.enqueue(link.url, link.name)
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
    /** 移动面板中点了文件夹 [file]：进入它。 */
    fun moveFileAction(file: ShareFile) { movePath += file; loadMove() }
    fun moveBack() { if (movePath.isNotEmpty()) { movePath.removeAt(movePath.lastIndex); loadMove() } }
    fun moveNavigateToLevel(level: Int) { while (movePath.size > level) movePath.removeAt(movePath.lastIndex); loadMove() }

    class Factory(
        private val api: XunleiApi,
        private val accessTokenProvider: suspend () -> String?,
        private val deviceIdProvider: suspend () -> String?,
        private val captchaTokenProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(XunleiCloudViewModel::class.java))
            return XunleiCloudViewModel(api, accessTokenProvider, deviceIdProvider, captchaTokenProvider, downloadManager) as T
        }
    }
}
