/*
 * Provides a shared base for drive browsers built on QuarkApi, and QuarkCloudViewModel is its
 * concrete Quark subclass. The base maps each DriveBrowserViewModel hook onto a QuarkApi call and
 * reads the cookie fresh for every operation. It fetches download links in batches of 50 and adds
 * creating folders and sharing with a URL type. The state type S stays generic, and the subclass
 * supplies the concrete state constructors and the login message.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.QuarkApi
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/**
 * 夸克一套 clouddrive 接口（[QuarkApi]；UC 的 [com.ixsanex.app.data.network.UCApi] 同它）上的网盘浏览器：
 * 按 fid 操作文件，直链一次取 50 个。每次请求前经 [cookieProvider] 取当前账号的 Cookie，没有时提示 [loginMessage]。
 */
abstract class QuarkDriveViewModel<S>(
    private val api: QuarkApi,
    private val cookieProvider: suspend () -> String?,
    private val loginMessage: String,
    downloadManager: TurboDownloadManager,
    loading: S,
    error: (String) -> S,
    loaded: (List<ShareFile>, List<String>, String) -> S,
) : DriveBrowserViewModel<S, String>(downloadManager, loading, error, loaded) {

    /**
     * This sets the batch size to 50, overriding the base class's value.
     */
    override val linkBatch = 50

    init {
        loadRoot()
    }

    /**
     * A null cookie turns into an IOException carrying the login message supplied by the subclass.
     */
    override suspend fun credential(): String = cookieProvider() ?: throw IOException(loginMessage)
    override suspend fun list(credential: String, stack: List<ShareFile>) = api.listFiles(credential, dirIdOf(stack))
    override suspend fun rename(credential: String, id: String, name: String) = api.rename(credential, id, name)
    override suspend fun delete(credential: String, ids: List<String>) = api.delete(credential, ids)
    override suspend fun move(credential: String, ids: List<String>, toDirId: String) = api.move(credential, ids, toDirId)
    override fun downloadHeaders(credential: String) = api.downloadHeaders(credential)

    override suspend fun downloadUrls(credential: String, files: List<ShareFile>): List<String?> {
        // Links are matched back to files by fid, so the result has the same size and order as
        // files. A file with no returned link gives null. If fids repeat, the last link for that
        // fid wins.
        val links = api.getDownloadLinks(credential, files.map { it.fid }).associateBy { it.fid }
        return files.map { links[it.fid]?.url }
    }

    fun createFolder(name: String) {
        // The parent id is read once, at the time of the call.
        val parent = dirIdOf(path)
        operate("已新建文件夹") { api.createFolder(it, parent, name) }
    }

    /** [urlType] 1 公开、2 带提取码；[days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(urlType: Int, passcode: String, days: Int) = share(false, urlType, passcode, days)

    fun shareSelected(urlType: Int, passcode: String, days: Int) = share(true, urlType, passcode, days)

    /**
     * All arguments go to the API unchanged. The title comes from the chosen files.
     */
    private fun share(selection: Boolean, urlType: Int, passcode: String, days: Int) = share(selection) { cookie, files ->
        api.createShare(cookie, files.map { it.fid }, titleOf(files), urlType, passcode, days)
    }
}

/** 夸克网盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除，重命名与新建文件夹。 */
class QuarkCloudViewModel(
    api: QuarkApi,
    cookieProvider: suspend () -> String?,
    downloadManager: TurboDownloadManager,
) : QuarkDriveViewModel<QuarkCloudUiState>(
    api, cookieProvider, "请先登录夸克网盘", downloadManager,
    QuarkCloudUiState.Loading, QuarkCloudUiState::Error, QuarkCloudUiState::Loaded,
) {

    /**
     * The factory builds only QuarkCloudViewModel. A requested class that is not assignable fails
     * the require check.
     */
    class Factory(
        private val api: QuarkApi,
        private val cookieProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(QuarkCloudViewModel::class.java))
            return QuarkCloudViewModel(api, cookieProvider, downloadManager) as T
        }
    }
}
