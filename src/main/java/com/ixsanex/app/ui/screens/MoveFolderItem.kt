/*
 * Draws one folder row of the move panel inside a lazy list, taking the ShareFile at the given
 * index and, on tap, asking the view model to open that folder.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

/** 移动面板中的目录行，点击进入该目录。 */
class MoveFolderItem(
    private val items: List<ShareFile>,
    private val viewModel: C139CloudViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val dir = items[index]
        ShareFileRow(
            file = dir,
            onClick = { viewModel.openMoveFolder(dir) },
        )
    }
}
