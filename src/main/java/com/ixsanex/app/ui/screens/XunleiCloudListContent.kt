/*
 * Renders the Xunlei cloud file listing as a lazy column inside a box, linked to the top app bar's
 * scroll behavior so that scrolling the list also drives the bar. The class holds the view model,
 * list state, a UI state snapshot and callbacks. Invoking it as a BoxScope extension emits a
 * header, an optional back row, an empty hint and one row per file. Row callbacks go into the view
 * model or raise the shared showActionSheet flag, which the caller owns.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.XunleiCloudUiState
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

/** 迅雷云盘列表区。 */
internal class XunleiCloudListContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: XunleiCloudViewModel,
    private val listState: LazyListState,
    private val state: XunleiCloudUiState,
    private val onExit: () -> Unit,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
            state = listState,
            // Extra bottom space keeps the last rows clear of the multi-select bar.
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header is queued before the state cast, so it is built from state whatever its
            // subtype.
            item { XunleiCloudHeader(viewModel, state, onExit) }
            // The cast makes state a Loaded state for the rest of the block, so pathNames and files
            // are read from it; the caller must pass a Loaded state, or the cast throws.
            state as XunleiCloudUiState.Loaded
            // When pathNames is non-empty, a row that calls viewModel.back() is added; when it is
            // empty, no such row appears.
            if (state.pathNames.isNotEmpty()) item { BackToParentItem { viewModel.back() } }
            // With no files, the hint is the only item after the header and back row, because the
            // items call below then adds nothing.
            if (state.files.isEmpty()) item { EmptyFilesHint() }
            // Rows are keyed by fid, so animateItem and item state follow each file when the list
            // changes; Compose rejects duplicate keys.
            items(state.files, key = { it.fid }) { file ->
                ShareFileRow(
                    file = file,
                    multiSelectMode = viewModel.multiSelectMode,
                    selected = file in viewModel.selected,
                    onClick = when {
                        viewModel.multiSelectMode -> { { viewModel.toggleSelect(file) } }
                        file.isdir -> { { viewModel.openFolder(file) } }
                        else -> { { viewModel.openActions(file); showActionSheet.value = true } }
                    },
                    onLongClick = if (!viewModel.multiSelectMode) {
                        { viewModel.toggleSelect(file) }
                    } else null,
                    onMoreClick = { viewModel.openActions(file); showActionSheet.value = true },
                    modifier = Modifier.animateItem(),
                )
            }
        }
    }
}
