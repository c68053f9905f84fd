/*
 * Renders one loaded directory listing as a single lazy column that scrolls together with the top
 * app bar through its nested-scroll connection. A header item comes first, then an optional path
 * bar, then either an empty-state item or one row per file. The shared dialog flags, the search
 * query and the per-directory scroll map are passed down unchanged to those items, so they all
 * read and write the same state.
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
import com.ixsanex.app.ui.viewmodel.GuangYaCloudUiState
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

/**
 * Every input is a read-only constructor value, so invoke needs only the surrounding box scope,
 * and new files or a new directory take a new instance.
 */
class FileListContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: GuangYaCloudViewModel,
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val searchQuery: MutableState<String>,
    private val uiState: GuangYaCloudUiState,
    private val showSearch: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolder: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val showActionSheet: MutableState<Boolean>,
    ) {
    @Composable
    operator fun invoke(
        pullToRefreshBox: BoxScope,
        ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
            state = listState,
            // Extra bottom space keeps the last rows clear of the multi-select bar
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = if (viewModel.multiSelectMode) 96.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(listGroupGap),
        ) {
            item {
                        FileListTopItem(viewModel, uiState as GuangYaCloudUiState.Loaded, currentDirKey, listState, displayFiles, onExit, showSearch, searchQuery, showCreateFolder, scrollPositions)
                    }

            // The path bar appears only when the loaded state has at least one path name. This
            // cast, like the others here, throws unless uiState is Loaded, so this content must
            // only be invoked for the loaded state.
            if ((uiState as GuangYaCloudUiState.Loaded).pathNames.isNotEmpty()) {
                item {
                            PathBarItem(currentDirKey, listState, viewModel, scrollPositions)
                        }
            }

            // With no files, a single empty-state item is shown and itemsIndexed below adds
            // nothing, so the header and path bar stay visible above the message.
            if (displayFiles.isEmpty()) {
                item {
                            EmptyStateItem(uiState as GuangYaCloudUiState.Loaded, searchQuery)
                        }
            }

                    // Keys are file ids, so they must be unique within displayFiles or the lazy
                    // list throws. idx counts from zero within displayFiles, not within the
                    // column, because the header items come before the rows.
                    itemsIndexed(displayFiles, key = { _, f -> f.fid }) { idx, file ->
                        FileRowItem(displayFiles, displayFiles, viewModel, currentDirKey, listState, showActionSheet, scrollPositions, idx, file)
                    }
        }
    }
}
