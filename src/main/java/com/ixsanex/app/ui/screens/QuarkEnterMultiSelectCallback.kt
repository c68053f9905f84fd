/*
 * File-private no-argument callback that starts multi-select mode in the view model, beginning
 * with one fixed file.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

private class QuarkEnterMultiSelectCallback(
    private val viewModel: QuarkCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterMultiSelect(file)
    }
}
