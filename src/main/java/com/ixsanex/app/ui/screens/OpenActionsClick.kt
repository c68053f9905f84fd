/*
 * Captures a view model and file in a no-argument callable that hands the file to the view model's
 * actions call, whatever the current mode.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/** Opens the actions sheet for a file. */
internal class OpenActionsClick(
    private val viewModel: QuarkCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.openActions(file)
    }

}
