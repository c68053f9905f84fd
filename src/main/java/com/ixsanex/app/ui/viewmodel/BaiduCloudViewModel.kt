/*
 * Connects DriveBrowserViewModel to BaiduApi. Baidu addresses files by path, so idOf builds the
 * path of a file in the open folder, listing takes the folder path, move destinations are paths,
 * and the loaded state drops the base's dirId. The cookie from cookieProvider is the credential,
 * and only BaiduApiException counts as a failure shown to the user.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.BaiduApi
import com.ixsanex.app.data.network.BaiduApiException
import com.ixsanex.app.data.network.model.ShareFile

/**
 * 百度网盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除，重命名与新建文件夹。
 * 每次请求前经 [cookieProvider] 取当前账号的 Cookie；下载交给 [downloadManager]。
 * 百度按路径操作文件：当前目录下文件的路径是目录路径加文件名。
 */
class BaiduCloudViewModel(
    private val api: BaiduApi,
    private val cookieProvider: suspend () -> String?,
    downloadManager: TurboDownloadManager,
) : DriveBrowserViewModel<BaiduCloudUiState, String>(
    downloadManager, BaiduCloudUiState.Loading, BaiduCloudUiState::Error, { files, names, _ -> BaiduCloudUiState.Loaded(files, names) },
) {

    /** 即 [isRefreshing]（本页用的名字）。 */
    val refreshing get() = isRefreshing

    // downloadAll asks for links to up to 100 files of one folder per call: 250 files in a folder
    // take three calls, of 100, 100 and 50.
    override val linkBatch = 100

    // Runs after api and cookieProvider are assigned, as the base requires; the first listing
    // needs both.
    init {
        loadRoot()
    }

    /** 根目录之下逐层的文件夹名 [names] 所指的路径，如 "/"、"/文档"。 */
    private fun dirOf(names: List<String>) = "/" + names.joinToString("/")

    // Built from the open folder path at call time: file "a.txt" is "/a.txt" at the root and
    // "/文档/a.txt" inside 文档.
    override fun idOf(file: ShareFile) = dirOf(path.map { it.fname } + file.fname)
    // Replaces the base's IOException check, so every other exception, IOException included, is
    // rethrown rather than shown.
    override fun isFailure(e: Exception) = e is BaiduApiException
    override suspend fun credential(): String = cookieProvider() ?: throw BaiduApiException("请先登录百度网盘")
    override suspend fun list(credential: String, stack: List<ShareFile>) = api.listFiles(credential, dirOf(stack.map { it.fname }))
    override suspend fun rename(credential: String, id: String, name: String) = api.rename(credential, id, name)
    override suspend fun delete(credential: String, ids: List<String>) = api.delete(credential, ids)
    override suspend fun move(credential: String, ids: List<String>, toDirId: String) = api.move(credential, ids, toDirId)
    override fun downloadHeaders(credential: String) = api.downloadHeaders(credential)

    /** 百度的直链只带文件名：在同一文件夹内按名对回。 */
    override suspend fun downloadUrls(credential: String, files: List<ShareFile>): List<String?> {
        // Links come back keyed by name only. A file whose name has no link gets null and is
        // skipped by downloadAll, and of two links with the same name the later one wins.
        val links = api.getDownloadLinks(credential, files.map { it.fid }).associateBy { it.name }
        return files.map { links[it.fname]?.url }
    }

    /** 即 [toggleSelect]（本页用的名字）。 */
    fun toggleSelected(file: ShareFile) = toggleSelect(file)

    fun createFolder(name: String) {
        val folder = dirOf(path.map { it.fname } + name)
        operate("已新建文件夹") { api.createFolder(it, folder) }
    }

    /** 把操作面板的文件（多选时为选中项）移到移动面板当前所在的目录。 */
    fun moveHere() {
        val dest = dirOf(movePath.map { it.fname })
        // Ids are taken from the source folder path before exitMultiSelect empties the selection.
        val ids = if (multiSelectMode) selected.map(::idOf) else listOfNotNull(actionFile?.let(::idOf))
        exitMultiSelect()
        operate("已移动 ${ids.size} 项") { move(it, ids, dest) }
    }

    /** [passcode] 为空时自动生成；[days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(passcode: String, days: Int) = share(false, passcode, days)

    fun shareSelected(passcode: String, days: Int) = share(true, passcode, days)

    private fun share(selection: Boolean, passcode: String, days: Int) = share(selection) { cookie, files ->
        api.createShare(cookie, files.map { it.fid }, passcode, days)
    }

    /** 下载 [file]；文件夹展开为其中全部文件。 */
    fun download(file: ShareFile) = downloadAll(listOf(file))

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
