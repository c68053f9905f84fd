/*
 * File-private no-argument callback that opens the view model's action menu for one fixed file.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

private class OpenActionsCallback(
    private val viewModel: QuarkCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openActions(file)
    }
}
