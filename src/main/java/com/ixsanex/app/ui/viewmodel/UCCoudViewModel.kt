/*
 * Binds the shared QuarkDriveViewModel to this drive's api, its login prompt and its three
 * UI-state constructors. All browsing behaviour comes from the base class. The Factory builds it
 * from the given api, cookie provider and download manager.
 */
package com.ixsanex.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixsanex.app.data.download.TurboDownloadManager
import com.ixsanex.app.data.network.UCApi

/** UC 网盘浏览器：目录导航、多选、单个 / 批量的下载、分享、移动、删除，重命名与新建文件夹（与夸克同一套接口）。 */
class UCCoudViewModel(
    api: UCApi,
    cookieProvider: suspend () -> String?,
    downloadManager: TurboDownloadManager,
) : QuarkDriveViewModel<UCCloudUiState>(
    api, cookieProvider, "请先登录 UC 网盘", downloadManager,
    UCCloudUiState.Loading, UCCloudUiState::Error, UCCloudUiState::Loaded,
) {

    /** 即 [isRefreshing]（UC 页面用的名字）。 */
    val refreshing get() = isRefreshing

    class Factory(
        private val api: UCApi,
        private val cookieProvider: suspend () -> String?,
        private val downloadManager: TurboDownloadManager,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class that this view model can't be assigned to makes require throw
            // IllegalArgumentException.
            require(modelClass.isAssignableFrom(UCCoudViewModel::class.java))
            return UCCoudViewModel(api, cookieProvider, downloadManager) as T
        }
    }
}
