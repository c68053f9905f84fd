/*
 * Captures a view model and file in a no-argument callable that routes a row tap to one of three
 * view-model calls.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/** Primary click behaviour for a file row — context-sensitive by mode. */
internal class FileRowClick(
    private val viewModel: QuarkCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        // The mode check comes first, so while selecting, a folder is toggled rather than opened.
        if (viewModel.multiSelectMode) {
            viewModel.toggleSelect(file)
        } else if (file.isdir) {
            viewModel.openFolder(file)
        } else {
            viewModel.openActions(file)
        }
    }

}
