/*
 * Loaded has no dirId: BaiduCloudViewModel discards the id the shared base passes and locates
 * folders by path instead.
 */
package com.ixsanex.app.ui.viewmodel

import com.ixsanex.app.data.network.model.ShareFile

/** 百度网盘目录的状态；[Loaded.pathNames] 是根目录之下逐层的文件夹名，当前目录路径即 "/" 加它们以 "/" 相连。 */
sealed interface BaiduCloudUiState {
    data object Loading : BaiduCloudUiState
    data class Error(val message: String) : BaiduCloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>) : BaiduCloudUiState
}
