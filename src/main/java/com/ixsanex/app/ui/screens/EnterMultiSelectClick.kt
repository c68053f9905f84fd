/*
 * Captures a view model and one file in a no-argument callable, so a row's multi-select handler
 * can be passed around as a plain function value.
 */
package com.ixsanex.app.ui.screens

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/** Enters multi-selection mode with [file] selected. */
internal class EnterMultiSelectClick(
    private val viewModel: QuarkCloudViewModel,
    private val file: ShareFile,
) : () -> Unit {
    override fun invoke() {
        viewModel.enterMultiSelect(file)
    }

}
