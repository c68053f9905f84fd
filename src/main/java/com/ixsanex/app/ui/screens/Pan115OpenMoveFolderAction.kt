/*
 * Wraps a fixed directory as a no-argument callback that asks the view model to open it for
 * moving.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

/**
 * 打开移动文件夹的操作
 */
internal class Pan115OpenMoveFolderAction(
    private val viewModel: Pan115CloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
