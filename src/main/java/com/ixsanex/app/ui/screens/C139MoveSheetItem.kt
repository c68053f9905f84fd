/*
 * Adds one row per given file to a lazy list, and tapping a row passes that file to the view
 * model's executeAction.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

private fun LazyListScope.C139MoveSheetItem(items: List<ShareFile>, viewModel: C139CloudViewModel) {
    items(items) { folder ->
        ShareFileRow(
            folder,
            { viewModel.executeAction(folder) }
        )
    }
}
