/*
 * Defines the directory states and a view model that fills DriveBrowserViewModel's hooks with
 * XunleiApi calls. Each hook receives the Auth built by credential(), which reads the three
 * providers and throws IOException when no access token is stored. The root directory id is the
 * empty string. The overrides adjust the base behaviour: selection drives multi-select mode, a
 * move closes the action sheet, and a single download goes through folder expansion.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.XunleiApi
import com.ixsanex.app.data.network.model.ShareFile
import java.io.IOException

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
    downloadManager: TurboDownloadManager,
) : DriveBrowserViewModel<XunleiCloudUiState, XunleiApi.Auth>(
    downloadManager, XunleiCloudUiState.Loading, XunleiCloudUiState::Error, XunleiCloudUiState::Loaded, rootId = "",
) {

    /**
     * Starts loading the root during construction, before any screen reads the state.
     */
    init {
        loadRoot()
    }

    /**
     * A null or blank access token stops the request with the login prompt as the IOException
     * message. A missing device id or captcha token is sent as an empty string instead.
     */
    override suspend fun credential() = XunleiApi.Auth(
        accessTokenProvider()?.takeIf { it.isNotBlank() } ?: throw IOException("请先登录迅雷云盘"),
        deviceIdProvider().orEmpty(), captchaTokenProvider().orEmpty(),
    )

    /**
     * dirIdOf turns the stack into the id of the directory to list.
     */
    override suspend fun list(credential: XunleiApi.Auth, stack: List<ShareFile>) = api.listFiles(credential, dirIdOf(stack))
    override suspend fun rename(credential: XunleiApi.Auth, id: String, name: String) = api.rename(credential, id, name)
    override suspend fun delete(credential: XunleiApi.Auth, ids: List<String>) = api.delete(credential, ids)
    override suspend fun move(credential: XunleiApi.Auth, ids: List<String>, toDirId: String) = api.move(credential, ids, toDirId)
    /**
     * Fetches one link per file, in order, with one call each. If any call throws, the whole list
     * fails and no URLs are returned.
     */
    override suspend fun downloadUrls(credential: XunleiApi.Auth, files: List<ShareFile>) =
        files.map { api.getDownloadLink(credential, it.fid).url }

    /** 切换 [file] 的选中；有选中项即处于多选模式。 */
    override fun toggleSelect(file: ShareFile) {
        // Multi-select mode follows the selection, so deselecting the last file also leaves the
        // mode.
        super.toggleSelect(file)
        multiSelectMode = selected.isNotEmpty()
    }

    /** 移动后关掉操作面板。 */
    override fun moveFile(toDirId: String) {
        super.moveFile(toDirId)
        // Cleared after the base move, so the action sheet closes once the move has been issued.
        actionFile = null
    }

    /** [days] 0 为永久。结果（链接与提取码）进 [shareResult]。 */
    fun shareFile(needPasscode: Boolean, passcode: String, days: Int) = share(false, needPasscode, passcode, days)

    /**
     * Same as shareFile, but the true flag tells share to use the selected files instead of the
     * action file.
     */
    fun shareSelected(needPasscode: Boolean, passcode: String, days: Int) = share(true, needPasscode, passcode, days)

    /**
     * Only the fids of the chosen files go to createShare, together with the passcode choice and
     * the validity in days.
     */
    private fun share(selection: Boolean, needPasscode: Boolean, passcode: String, days: Int) = share(selection) { auth, files ->
        api.createShare(auth, files.map { it.fid }, needPasscode, passcode, days)
    }

    /** 下载操作面板的文件；文件夹展开为其中全部文件，直接加入下载。 */
    override fun downloadFile() = downloadFolder()

    /** 移动面板中点了文件夹 [file]：进入它。 */
    fun moveFileAction(file: ShareFile) = openMoveFolder(file)

    class Factory(
        private val api: XunleiApi,
        private val accessTokenProvider: suspend () -> String?,
        private val deviceIdProvider: suspend () -> String?,
        private val captchaTokenProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class that this view model can't be assigned to makes require throw
            // IllegalArgumentException.
            require(modelClass.isAssignableFrom(XunleiCloudViewModel::class.java))
            return XunleiCloudViewModel(api, accessTokenProvider, deviceIdProvider, captchaTokenProvider, downloadManager) as T
        }
    }
}
