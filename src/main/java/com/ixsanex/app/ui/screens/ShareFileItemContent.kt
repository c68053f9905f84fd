/*
 * Renders one share-file row in a lazy list: it fetches the file at the given index, builds its
 * click action and sizes the row shape by its position in the group.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

class ShareFileItemContent(
    private val items: List<ShareFile>,
    private val viewModel: GuangYaCloudViewModel,
    private val dirs: List<ShareFile>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Keyed on viewModel and file, so recompositions reuse the action until either one
        // changes.
        val onClick = remember(viewModel, file) {
            ShareFileClickAction(viewModel, file)
        }
        // The group shape is computed against dirs.size, not items.size.
        ShareFileRow(
            file = file,
            onClick = onClick,
            shape = listGroupShape(index, dirs.size)
        )
    }
}
