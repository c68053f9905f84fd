/*
 * Holds one folder and the view model; every call hands that same folder to openMoveFolder.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/** 批量移动选目的文件夹列表的逐项点击回调：进入所点的文件夹。 */
internal class BatchMoveFolderOpener(
    private val viewModel: QuarkCloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
