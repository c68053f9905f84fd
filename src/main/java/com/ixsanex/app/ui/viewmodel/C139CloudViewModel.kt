/*
 * Connects DriveBrowserViewModel to C139Api, which addresses files and folders by fid. The base's
 * default idOf is kept and C139Api.ROOT is the root id, so dirIdOf gives the folder to list in or
 * create in. The cookie from cookieProvider is the credential; a missing cookie becomes an
 * IOException, which the base's default isFailure shows as a message.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.C139Api
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/**
 * 移动云盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除，重命名与新建文件夹。
 * 每次请求前经 [cookieProvider] 取当前账号的 Cookie；下载交给 [downloadManager]。
 */
class C139CloudViewModel(
    private val api: C139Api,
    private val cookieProvider: suspend () -> String?,
    downloadManager: TurboDownloadManager,
) : DriveBrowserViewModel<C139CloudUiState, String>(
    downloadManager, C139CloudUiState.Loading, C139CloudUiState::Error, C139CloudUiState::Loaded, C139Api.ROOT,
) {

    /** 即 [isRefreshing]（本页用的名字）。 */
    val refreshing get() = isRefreshing

    /**
     * Called once its own constructor properties are set, as the base requires.
     */
    init {
        loadRoot()
    }

    override suspend fun credential(): String = cookieProvider() ?: throw IOException("请先登录移动云盘")
    override suspend fun list(credential: String, stack: List<ShareFile>) = api.listFiles(credential, dirIdOf(stack))
    override suspend fun rename(credential: String, id: String, name: String) = api.rename(credential, id, name)
    override suspend fun delete(credential: String, ids: List<String>) = api.delete(credential, ids)
    override suspend fun move(credential: String, ids: List<String>, toDirId: String) = api.move(credential, ids, toDirId)
    /**
     * Makes one link request per file, in order, so the result lines up with files as the base
     * expects.
     */
    override suspend fun downloadUrls(credential: String, files: List<ShareFile>) = files.map { api.getDownloadLink(credential, it).url }
    override fun downloadHeaders(credential: String) = api.downloadHeaders()

    /** 即 [openActions] 与 [toggleSelect]（本页用的名字）。 */
    fun selectForAction(file: ShareFile) = openActions(file)
    fun toggleSelected(file: ShareFile) = toggleSelect(file)

    fun createFolder(name: String) {
        // The new folder goes into the folder open in the main list.
        val parent = dirIdOf(path)
        operate("已新建文件夹") { api.createFolder(it, parent, name) }
    }

    /** [encrypt] 时带提取码（[passcode] 为空由网盘生成）；[days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(encrypt: Boolean, passcode: String, days: Int) = share(false, encrypt, passcode, days)

    fun shareSelected(encrypt: Boolean, passcode: String, days: Int) = share(true, encrypt, passcode, days)

    /**
     * encrypt, passcode and days go to createShare unchanged; the base picks the files and
     * publishes the result.
     */
    private fun share(selection: Boolean, encrypt: Boolean, passcode: String, days: Int) = share(selection) { cookie, files ->
        api.createShare(cookie, files.map { it.fid }, encrypt, passcode, days)
    }

    class Factory(
        private val api: C139Api,
        private val cookieProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other class makes require throw IllegalArgumentException.
            require(modelClass.isAssignableFrom(C139CloudViewModel::class.java))
            return C139CloudViewModel(api, cookieProvider, downloadManager) as T
        }
    }
}
