/*
 * Wraps a view-model call as a no-argument callback that enters multi-select mode, starting from
 * the given file.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

internal class ILanzouEnterMultiSelectAction(
    private val viewModel: ILanzouCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterMultiSelect(file)
    }
}
