/*
 * Callback for a file's action sheet. It tells the view model which file the actions are for, then
 * sets showActionSheet to true so the sheet is displayed.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

internal class ILanzouOpenActionsAction(
    private val viewModel: ILanzouCloudViewModel,
    private val file: ShareFile,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.openActions(file)
        showActionSheet.value = true
    }
}
