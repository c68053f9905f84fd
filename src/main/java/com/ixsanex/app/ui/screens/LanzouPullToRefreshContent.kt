/*
 * Lays out a loaded directory as one scrolling list: a header, an optional breadcrumb row, an
 * empty-state row when no files are shown, then one row per file keyed by its fid. The list is
 * linked to the top app bar through nestedScroll, so scrolling collapses or expands the bar. The
 * header, breadcrumb and file rows receive the same listState, scrollPositions and currentDirKey.
 * Only a Loaded state can be passed as uiState, because it is cast to Loaded here.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.LanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

private class LanzouPullToRefreshContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: LanzouCloudViewModel,
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val uiState: LanzouCloudUiState,
    private val showSearch: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolder: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val showActionSheet: MutableState<Boolean>
) {
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            state = listState,
            // Extra bottom space keeps the last items clear of the multi-select bar.
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp,
                if (viewModel.multiSelectMode) 96.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(listGroupGap)
        ) {
            item { headerItem(viewModel, uiState, currentDirKey, listState, displayFiles, onExit, showSearch, searchQuery, showCreateFolder, scrollPositions) }
            // The cast throws ClassCastException for any other state, and a path with no names
            // gets no breadcrumb row.
            if ((uiState as LanzouCloudUiState.Loaded).pathNames.isNotEmpty()) {
                item { breadcrumbItem(currentDirKey, listState, viewModel, scrollPositions) }
            }
            // When the list is empty this placeholder is the only row after the header and
            // breadcrumb, because itemsIndexed then adds nothing.
            if (displayFiles.isEmpty()) { item { emptyItem(uiState, searchQuery) } }
            // Keying rows by fid keeps each row's state with its file when the list is filtered or
            // reordered, and LazyColumn requires the keys to be unique, so two files sharing a fid
            // would make it throw.
            itemsIndexed(displayFiles, key = { _, f -> f.fid }, itemContent = fileItemContent(displayFiles, displayFiles, viewModel, currentDirKey, listState, showActionSheet, scrollPositions))
        }
    }
}
