/*
 * Renders the loaded folder listing as one lazy column. It shows a header, then a back-to-parent
 * row when inside a folder, then an empty-state row when there are no files, and then one row per
 * file. Row taps go to the view model through helper lambdas. The shared showActionSheetState flag
 * is passed on so that opening a folder or the more button can drive the action sheet.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.Pan123CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

@Composable
internal fun Pan123CloudListContent(
    scrollBehavior: TopAppBarScrollBehavior,
    viewModel: Pan123CloudViewModel,
    listState: LazyListState,
    state: Pan123CloudUiState.Loaded,
    onExit: () -> Unit,
    showActionSheetState: MutableState<Boolean>
) {
    // nestedScroll lets list scrolling collapse or expand the top bar through scrollBehavior.
    // Bottom padding is 96dp in multi-select mode and 16dp otherwise.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(scrollBehavior.nestedScrollConnection),
        state = listState,
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, if (viewModel.multiSelectMode) 96.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Pan123CloudScreenHeader(state = state, vm = viewModel, onBack = onExit) }
        // A non-empty pathNames means the view is below the root. The callback is remembered per
        // view model, so the row keeps the same lambda across recompositions.
        if (state.pathNames.isNotEmpty()) item { BackToParentItem(onClick = remember(viewModel) { { viewModel.back() } }) }
        if (state.files.isEmpty()) item { Pan123CloudEmptyState() }
        // Keying by fid keeps row identity stable so animateItem can animate moves. Compose
        // requires these keys to be unique within the list.
        items(state.files, key = { it.fid }) { file ->
            ShareFileRow(
                file = file,
                modifier = Modifier.animateItem(), // 列表项增删与位置变化时的动画
                onClick = if (viewModel.multiSelectMode || file.isdir) {
                    // In multi-select mode a tap selects or deselects the row; otherwise only
                    // folders open on tap, and plain files get a null onClick.
                    remember(viewModel, file) { Pan123CloudOpenFolder(viewModel, file, showActionSheetState) }
                } else null,
                onLongClick = if (!viewModel.multiSelectMode) {
                    // The remember keys include file, so a new file object gets a fresh callback
                    // instead of one bound to stale data.
                    remember(viewModel, file) { Pan123CloudSelectFile(viewModel, file) }
                } else null,
                selected = file in viewModel.selected,
                multiSelectMode = viewModel.multiSelectMode,
                onMoreClick = remember(viewModel, file) { Pan123CloudShowSheet(viewModel, file, showActionSheetState) }
            )
        }
    }
}
