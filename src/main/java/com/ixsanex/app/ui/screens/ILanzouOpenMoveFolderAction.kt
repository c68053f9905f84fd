package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

/**
 * Opens [dir] while picking the target folder of a move.
 */
internal class ILanzouOpenMoveFolderAction(
    private val viewModel: ILanzouCloudViewModel,
    private val dir: ShareFile,
) : () -> Unit {

    /**
     * This is a function object, so it can be passed wherever a () -> Unit callback is expected.
     */
    override operator fun invoke() {
        viewModel.openMoveFolder(dir)
    }

}
