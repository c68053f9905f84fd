/*
 * dirId is the current folder's fid, or C139Api.ROOT at the root, because C139CloudViewModel
 * passes that root to the base.
 */
package com.ixsanex.app.ui.viewmodel

import com.ixsanex.app.data.network.model.ShareFile

/** 移动云盘目录的状态；[Loaded.pathNames] 是根目录之下逐层的文件夹名，[Loaded.dirId] 为当前目录。 */
sealed interface C139CloudUiState {
    data object Loading : C139CloudUiState
    data class Error(val message: String) : C139CloudUiState
    data class Loaded(val files: List<ShareFile>, val pathNames: List<String>, val dirId: String) : C139CloudUiState
}
