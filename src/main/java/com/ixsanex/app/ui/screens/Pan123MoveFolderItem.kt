/*
 * Supplies index-based lazy item content for a list of folders, where each row shows a ShareFile
 * with an open-folder action remembered per view model and item, so recompositions reuse the same
 * action until either one changes.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

fun pan123MoveFolderItem(
    items: List<ShareFile>,
    viewModel: Pan123CloudViewModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    ShareFileRow(
        item,
        remember(viewModel, item) { Pan123OpenMoveFolderAction(viewModel, item) },
    )
}
