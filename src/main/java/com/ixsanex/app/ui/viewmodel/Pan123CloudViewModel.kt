/*
 * Browses a 123 drive through Pan123Api by filling in the hooks of DriveBrowserViewModel: fetching
 * the credential, listing, renaming, deleting, moving and getting download URLs and headers. The
 * token provider is called each time a credential is needed, so a login or logout takes effect on
 * the next request. Sharing passes a lambda to the base class's share, and that lambda builds the
 * extraction code.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.Pan123Api
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

/**
 * 123云盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除与重命名。
 * 每次请求前经 [tokenProvider] 取当前账号的 Token；下载交给 [downloadManager]。
 */
class Pan123CloudViewModel(
    private val api: Pan123Api,
    private val tokenProvider: suspend () -> String?,
    downloadManager: TurboDownloadManager,
) : DriveBrowserViewModel<Pan123CloudUiState, String>(
    downloadManager, Pan123CloudUiState.Loading, Pan123CloudUiState::Error, Pan123CloudUiState::Loaded,
) {

    /**
     * The root listing is requested as soon as the ViewModel is constructed.
     */
    init {
        loadRoot()
    }

    /**
     * Only a null token gives the login error. A blank token is passed on to the API as it is.
     */
    override suspend fun credential(): String = tokenProvider() ?: throw IOException("请先登录123云盘")
    override suspend fun list(credential: String, stack: List<ShareFile>) = api.listFiles(credential, dirIdOf(stack))
    override suspend fun rename(credential: String, id: String, name: String) = api.rename(credential, id, name)
    override suspend fun delete(credential: String, ids: List<String>) = api.delete(credential, ids)
    override suspend fun move(credential: String, ids: List<String>, toDirId: String) = api.move(credential, ids, toDirId)
    /**
     * The links are fetched one request per file, one after another, and the results keep the
     * order of files.
     */
    override suspend fun downloadUrls(credential: String, files: List<ShareFile>) = files.map { api.getDownloadLink(credential, it).url }
    /**
     * The headers do not depend on the token here.
     */
    override fun downloadHeaders(credential: String) = api.downloadHeaders()

    /** [needPwd] 时带提取码（[passcode] 为空则生成 4 位）；[days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(needPwd: Boolean, passcode: String, days: Int) = share(false, needPwd, passcode, days)

    fun shareSelected(needPwd: Boolean, passcode: String, days: Int) = share(true, needPwd, passcode, days)

    /**
     * When needPwd is false the code is an empty string. When needPwd is true and passcode is
     * blank or whitespace-only, four characters are drawn at random from PWD_CHARS, which gives
     * 32^4 = 1,048,576 possible codes.
     */
    private fun share(selection: Boolean, needPwd: Boolean, passcode: String, days: Int) = share(selection) { token, files ->
        val pwd = if (!needPwd) "" else passcode.ifBlank { (1..4).map { PWD_CHARS.random() }.joinToString("") }
        api.createShare(token, files.map { it.fid }, titleOf(files), pwd, days)
    }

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
        /**
         * This alphabet has 32 characters: 24 lowercase letters and the digits 2 to 9.
         */
        const val PWD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"
    }
}
