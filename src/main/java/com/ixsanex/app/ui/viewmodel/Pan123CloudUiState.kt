/*
 * Holds the screen states for browsing a 123 drive: Loading, Error with a message, or Loaded with
 * the listing, the folder names and the current directory id.
 */
package com.ixsanex.app.ui.viewmodel

import com.ixsanex.app.data.network.model.ShareFile

/** 123云盘目录的状态；[Loaded.pathNames] 是根目录之下逐层的文件夹名，[Loaded.dirId] 为当前目录（根为 "0"）。 */
sealed interface Pan123CloudUiState {
    data object Loading : Pan123CloudUiState
    data class Error(val message: String) : Pan123CloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirId: String) : Pan123CloudUiState
}
