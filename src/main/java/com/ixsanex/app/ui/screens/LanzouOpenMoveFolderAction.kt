/*
 * Binds a folder to viewModel.openMoveFolder, giving a plain () -> Unit that can be passed as a
 * click handler.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

private class LanzouOpenMoveFolderAction(
    private val viewModel: LanzouCloudViewModel,
    private val dir: ShareFile
) : (() -> Unit) {
    override fun invoke() { viewModel.openMoveFolder(dir) }
}
