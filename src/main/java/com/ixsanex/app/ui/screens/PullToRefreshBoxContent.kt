/*
 * Lays out the loaded folder view as one LazyColumn: a header row, a breadcrumb row when the path
 * is not empty, a hint row when there is nothing to display, then one row per entry of
 * displayFiles. Rows share listState and scrollPositions, so the scroll position of the current
 * folder, stored under currentDirKey, can be saved before moving into a subfolder. Nested
 * scrolling drives the top app bar's scroll behavior. The bottom padding grows in multi-select
 * mode to leave room for the overlaid bar.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.ILanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

/**
 * File list inside the pull-to-refresh box: header, path breadcrumb,
 * empty-folder hint and the files of the current folder.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class PullToRefreshBoxContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: ILanzouCloudViewModel,
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val uiState: ILanzouCloudUiState,
    private val showSearch: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolder: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val showActionSheet: MutableState<Boolean>,
) {

    /**
     * A member extension on BoxScope, so callers reach it through with(instance) inside a
     * Box-scoped lambda such as PullToRefreshBox content.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Bottom padding is 96.dp instead of 16.dp while multi-select is on, so the last rows can
        // scroll clear of the bar drawn over the list's bottom edge.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(scrollBehavior.nestedScrollConnection),
            state = listState,
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp, top = 16.dp,
                bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(listGroupGap),
        ) {
            // The header is always list position 0.
            item {
                ListHeader(
                    viewModel = viewModel,
                    uiState = uiState,
                    currentDirKey = currentDirKey,
                    listState = listState,
                    displayFiles = displayFiles,
                    onExit = onExit,
                    searchQuery = searchQuery,
                    showSearch = showSearch,
                    showCreateFolder = showCreateFolder,
                    scrollPositions = scrollPositions,
                )
            }
            // The cast throws for any state that is not Loaded. ILanzouCloudContent builds this
            // class only after ruling out Loading and Error.
            if ((uiState as ILanzouCloudUiState.Loaded).pathNames.isNotEmpty()) {
                item {
                    PathBreadcrumbItem(currentDirKey, listState, viewModel, scrollPositions)
                }
            }
            // With displayFiles empty, the items call below adds no rows, so this hint follows the
            // header rows directly.
            if (displayFiles.isEmpty()) {
                item {
                    EmptyFolderItem(uiState, searchQuery)
                }
            }
            // fid is the row key, so fids must be unique within displayFiles, because LazyColumn
            // rejects duplicate keys. All rows share one content type. The saved
            // firstVisibleItemIndex counts list positions, not file indexes: with a non-empty path
            // and 5 files there are 7 rows, and file 0 sits at position 2. A directory click here
            // only records that position under currentDirKey.
            items(
                count = displayFiles.size,
                key = { index -> displayFiles[index].fid },
                contentType = { null },
            ) { index ->
                FileListItem(
                    onDirectoryClick = { file ->
                        scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                    },
                    file = displayFiles[index],
                    allFiles = displayFiles,
                    viewModel = viewModel,
                    currentDirKey = currentDirKey,
                    listState = listState,
                    showActionSheet = showActionSheet,
                    scrollPositions = scrollPositions,
                    index = index,
                )
            }
        }
    }

}
