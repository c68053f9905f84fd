package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

@Composable
private fun ILanzouMoveItemContent(
    items: List<ShareFile>,
    viewModel: ILanzouCloudViewModel,
    dirs: List<Any>,
    scope: LazyItemScope,
    index: Int,
) {
    // index must be a valid index into items; any other value throws IndexOutOfBoundsException
    // before the row is drawn.
    val file = items[index]
    ShareFileRow(
        file = file,
        onClick = { moveFileAction(viewModel, file) },
        shape = listGroupShape(index, dirs.size),
    )
}
