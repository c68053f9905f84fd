/*
 * Binds one folder into a no-argument callback that passes it to the view model's openMoveFolder.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

class GuangYaOpenMoveFolderAction(
    private val viewModel: GuangYaCloudViewModel,
    private val dir: ShareFile,
    ) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
