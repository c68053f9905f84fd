/*
 * Lays out a loaded folder as one LazyColumn. It is tied to the top app bar through nestedScroll,
 * so scrolling the list drives the bar's collapse behaviour. In multi-select mode, the bottom
 * padding grows from 16dp to 96dp so the last row can scroll clear of the bar. The items are the
 * header, a back item in subfolders, a placeholder when there are no files, and then one row per
 * file.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.UCCloudUiState
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

/**
 * Renders the list for a loaded folder: header, optional back item, empty placeholder, then one row
 * per file.
 */
internal class UCCoudScreenPullToRefreshContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: UCCoudViewModel,
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val uiState: UCCloudUiState,
    private val showSearch: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolder: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val showActionSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(scrollBehavior.nestedScrollConnection),
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(listGroupGap),
    ) {
        // The header is an ordinary item, so it scrolls away with the rows.
        item {
            // Precondition: uiState must be Loaded, or the cast throws. The screen only builds
            // this class in its Loaded branch.
            UCCoudScreenHeader(viewModel, uiState as UCCloudUiState.Loaded, currentDirKey, listState, displayFiles, onExit, showSearch, searchQuery, showCreateFolder, scrollPositions)
        }
        // An empty pathNames means the root, so the back item appears only inside a subfolder.
        if ((uiState as UCCloudUiState.Loaded).pathNames.isNotEmpty()) {
            item {
                UCCoudScreenBackItem(currentDirKey, listState, viewModel, scrollPositions)(this)
            }
        }
        // The header and back item still show when the list is empty, so the placeholder sits below
        // them.
        if (displayFiles.isEmpty()) {
            item {
                // The placeholder receives uiState and searchQuery, so its text can depend on
                // whether a search is active.
                EmptyFileListText(uiState, searchQuery)(this)
            }
        }
        // Rows are keyed by fid, so each row keeps its state when the list is filtered or
        // reordered. fid must be unique within displayFiles, since LazyColumn rejects duplicate
        // keys.
        items(displayFiles.size, key = { displayFiles[it].fid }) { index->
            FileRowItemContent(displayFiles, displayFiles, viewModel, currentDirKey, listState, showActionSheet, scrollPositions)(this, index)
        }
    }
    }
}
