package com.ixsanex.app.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.BaiduApiException
import com.ixsanex.app.data.network.model.ShareFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 百度网盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除，重命名与新建文件夹。
 * 每次请求前经 [cookieProvider] 取当前账号的 Cookie；下载交给 [downloadManager]。
 * 百度按路径操作文件：当前目录下文件的路径是目录路径加文件名。
 */
class BaiduCloudViewModel(
    private val api: BaiduApi,
    private val cookieProvider: suspend () -> String?,
    private val downloadManager: TurboDownloadManager,
) : ViewModel() {

    private val _uiState = MutableStateFlow<BaiduCloudUiState>(BaiduCloudUiState.Loading)
    val uiState: StateFlow<BaiduCloudUiState> = _uiState.asStateFlow()

    /** 移动时选目标文件夹用的目录状态，与主列表分开。 */
    private val _moveUiState = MutableStateFlow<BaiduCloudUiState>(BaiduCloudUiState.Loading)
    val moveUiState: StateFlow<BaiduCloudUiState> = _moveUiState.asStateFlow()

    var refreshing by mutableStateOf(false); private set
    var multiSelectMode by mutableStateOf(false); private set
    var selected by mutableStateOf<Set<ShareFile>>(emptySet()); private set
    /** 操作面板所针对的文件。 */
    var actionFile by mutableStateOf<ShareFile?>(null); private set
    var isOperating by mutableStateOf(false); private set
    var cloudMessage by mutableStateOf<String?>(null); private set
    var shareResult by mutableStateOf<String?>(null); private set
    /** 大于 0 时有下载刚加入下载页。 */
    var downloadTriggered by mutableIntStateOf(0); private set

    /** 根目录之下逐层打开的文件夹名。 */
    private val path = mutableListOf<String>()
    private val movePath = mutableListOf<String>()
    private var loadJob: Job? = null
    private var moveJob: Job? = null

    init {
        loadRoot()
    }

    private suspend fun cookie(): String = cookieProvider() ?: throw BaiduApiException("请先登录百度网盘")

    private fun dirOf(names: List<String>) = "/" + names.joinToString("/")

    private fun pathOf(file: ShareFile) = dirOf(path + file.fname)

    private fun load(target: MutableStateFlow<BaiduCloudUiState>, names: List<String>, refresh: Boolean = false): Job {
        if (refresh) refreshing = true else target.value = BaiduCloudUiState.Loading
        return viewModelScope.launch {
            target.value = try {
                BaiduCloudUiState.Loaded(api.listFiles(cookie(), dirOf(names)), names)
            } catch (e: BaiduApiException) {
                BaiduCloudUiState.Error(e.message ?: "加载失败")
            }
            if (refresh) refreshing = false
        }
    }

    private fun loadCurrent(refresh: Boolean = false) {
        loadJob?.cancel()
        exitMultiSelect()
        loadJob = load(_uiState, path.toList(), refresh)
    }

    fun loadRoot() { path.clear(); loadCurrent() }
    fun refresh() = loadCurrent(refresh = true)
    fun openFolder(file: ShareFile) { path += file.fname; loadCurrent() }
    fun back() { if (path.isNotEmpty()) { path.removeAt(path.lastIndex); loadCurrent() } }
    /** 0 为根目录，i 为 pathNames[i - 1]。 */
    fun navigateToLevel(level: Int) { while (path.size > level) path.removeAt(path.lastIndex); loadCurrent() }

    fun openActions(file: ShareFile) { actionFile = file }
    fun dismissActions() { actionFile = null }

    fun enterMultiSelect(file: ShareFile) { multiSelectMode = true; selected = setOf(file) }
    fun exitMultiSelect() { multiSelectMode = false; selected = emptySet() }
    fun toggleSelected(file: ShareFile) { selected = if (file in selected) selected - file else selected + file }

    fun consumeMessage() { cloudMessage = null }
    fun consumeDownloadTriggered() { downloadTriggered = 0 }
    fun dismissShareResult() { shareResult = null }

    /** 在 [isOperating] 下运行 [block]；出错的消息进 [cloudMessage]，成功后显示 [done] 并刷新当前目录。 */
    private fun operate(done: String?, reload: Boolean = true, block: suspend (cookie: String) -> Unit) {
        viewModelScope.launch {
            isOperating = true
            try {
                block(cookie())
                if (done != null) cloudMessage = done
                if (reload) loadCurrent(refresh = true)
            } catch (e: BaiduApiException) {
                cloudMessage = e.message ?: "操作失败"
            } finally {
                isOperating = false
            }
        }
    }

    fun renameFile(name: String) {
        val file = actionFile ?: return
        operate("已重命名") { api.rename(it, pathOf(file), name) }
    }

    fun deleteFile() {
        val file = actionFile ?: return
        actionFile = null
        operate("已删除") { api.delete(it, listOf(pathOf(file))) }
    }

    fun deleteSelected() {
        val paths = selected.map(::pathOf)
        exitMultiSelect()
        operate("已删除 ${paths.size} 项") { api.delete(it, paths) }
    }

    fun createFolder(name: String) {
        val folder = dirOf(path + name)
        operate("已新建文件夹") { api.createFolder(it, folder) }
    }

    /** 把操作面板的文件（多选时为选中项）移到移动面板当前所在的目录。 */
    fun moveHere() {
        val dest = dirOf(movePath)
        val paths = if (multiSelectMode) selected.map(::pathOf) else listOfNotNull(actionFile?.let(::pathOf))
        exitMultiSelect()
        operate("已移动 ${paths.size} 项") { api.move(it, paths, dest) }
    }

    /** [passcode] 为空时自动生成；[days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(passcode: String, days: Int) {
        val file = actionFile ?: return
        share(listOf(file), passcode, days) { actionFile = null }
    }

    fun shareSelected(passcode: String, days: Int) = share(selected.toList(), passcode, days) { exitMultiSelect() }

    private fun share(files: List<ShareFile>, passcode: String, days: Int, onShared: () -> Unit) =
        operate(null, reload = false) { cookie ->
            val (url, code) = api.createShare(cookie, files.map { it.fid }, passcode, days)
            shareResult = "链接：$url\n提取码：$code"
            onShared()
        }

    /** 下载 [file]；文件夹展开为其中全部文件。 */
    fun download(file: ShareFile) = downloadAll(listOf(file))

    fun downloadSelected() {
        val files = selected.toList()
        exitMultiSelect()
        downloadAll(files)
    }

    private fun downloadAll(files: List<ShareFile>) = operate(null, reload = false) { cookie ->
        val all = mutableListOf<ShareFile>()
        suspend fun collect(dir: List<String>, file: ShareFile) {
            if (!file.isdir) { all += file; return }
            val inside = dir + file.fname
            api.listFiles(cookie, dirOf(inside)).forEach { collect(inside, it) }
        }
        val here = path.toList()
        files.forEach { collect(here, it) }
        val links = all.chunked(100).flatMap { chunk -> api.getDownloadLinks(cookie, chunk.map { it.fid }) }
        links.forEach { downloadManager.enqueue(it.url, it.name, api.downloadHeaders(cookie)) }
        cloudMessage = "已加入 ${links.size} 个文件到下载"
        if (links.isNotEmpty()) downloadTriggered++
    }

    private fun loadMove() {
        moveJob?.cancel()
        moveJob = load(_moveUiState, movePath.toList())
    }

    fun openMoveRoot() { movePath.clear(); loadMove() }
    fun openMoveFolder(dir: ShareFile) { movePath += dir.fname; loadMove() }
    fun moveBack() { if (movePath.isNotEmpty()) { movePath.removeAt(movePath.lastIndex); loadMove() } }
    fun moveNavigateToLevel(level: Int) { while (movePath.size > level) movePath.removeAt(movePath.lastIndex); loadMove() }

    class Factory(
        private val api: BaiduApi,
        private val cookieProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(BaiduCloudViewModel::class.java))
            return BaiduCloudViewModel(api, cookieProvider, downloadManager) as T
        }
    }
}
