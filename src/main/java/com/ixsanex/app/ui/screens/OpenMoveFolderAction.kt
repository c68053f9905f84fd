/*
 * Click handler for folder rows in the move sheet, holding the view model and the clicked folder
 * until invoked.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel

/** 移动面板中点击文件夹行时进入该文件夹. */
internal class OpenMoveFolderAction(private val viewModel: BaiduCloudViewModel, private val dir: ShareFile) : () -> Unit {
    /**
     * Only forwards the folder to the view model.
     */
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
