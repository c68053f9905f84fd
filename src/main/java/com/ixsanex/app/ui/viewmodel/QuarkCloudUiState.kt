/*
 * Holds the screen states for browsing a Quark drive: Loading, Error with a message, or Loaded
 * with the listing, the folder names and the current folder fid.
 */
package com.ixsanex.app.ui.viewmodel

import com.ixsanex.app.data.network.model.ShareFile

/** 夸克网盘目录的状态；[Loaded.pathNames] 是根目录之下逐层的文件夹名，[Loaded.dirFid] 为当前目录（根为 "0"）。 */
sealed interface QuarkCloudUiState {
    data object Loading : QuarkCloudUiState
    data class Error(val message: String) : QuarkCloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirFid: String) : QuarkCloudUiState
}
