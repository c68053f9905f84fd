/*
 * Draws one row of the move sheet's lazy list. It looks up the ShareFile at the given index, and a
 * tap opens that entry as a folder in the move browser.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

private class UCMoveSheetItemContent(
    private val items: List<ShareFile>,
    private val viewModel: UCCoudViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val file = items[index]
        ShareFileRow(
            file = file,
            onClick = { viewModel.openMoveFolder(file) },
        )
    }
}
