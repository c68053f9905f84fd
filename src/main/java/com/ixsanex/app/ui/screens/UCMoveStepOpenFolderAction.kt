/*
 * Wraps viewModel.openMoveFolder for one folder as a reusable no-argument click callback in the
 * move step.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

internal class UCMoveStepOpenFolderAction(
    private val viewModel: UCCoudViewModel,
    private val dir: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}
