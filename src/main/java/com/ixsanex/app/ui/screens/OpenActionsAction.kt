/*
 * Function object that calls viewModel.openActions for one file and then sets showActionSheet to
 * true. It is used for folder long-presses, and FileClickAction does the same for file taps.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

internal class OpenActionsAction(
    private val viewModel: GuangYaCloudViewModel,
    private val file: ShareFile,
    private val showActionSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewModel.openActions(file)
        showActionSheet.value = true
    }
}
