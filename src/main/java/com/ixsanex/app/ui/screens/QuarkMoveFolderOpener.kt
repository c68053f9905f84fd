/*
 * Turns a view model and a directory into a callback that opens that directory through
 * openMoveFolder.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

internal val openQuarkMoveLevel: (
    QuarkCloudViewModel,
    ShareFile,
) -> () -> Unit =
    { viewModel, dir ->
        { viewModel.openMoveFolder(dir) }
    }
