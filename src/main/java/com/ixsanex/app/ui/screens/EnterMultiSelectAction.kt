/*
 * Function object that switches the view model into multi-select mode, starting from one given
 * file.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

internal class EnterMultiSelectAction(
    private val viewModel: GuangYaCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterMultiSelect(file)
    }
}
