/*
 * Builds the scrollable list area of the cloud file screen as a BoxScope content lambda. The list
 * holds a header item, an optional breadcrumb row, an empty-state item when there are no files,
 * and then one row per file in displayFiles. The header, path and file rows all receive the same
 * list state, scroll-position map and current directory key, so they act on one shared list and
 * map that the caller owns. The list hooks into the top app bar's scroll behavior through nested
 * scrolling. It expects uiState to be Loaded.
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
import com.ixsanex.app.ui.viewmodel.Pan115CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

/**
 * 下拉刷新列表区内容
 */
internal class PullToRefreshListContent(
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val viewModel: Pan115CloudViewModel,
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val searchQueryState: MutableState<String>,
    private val uiState: Pan115CloudUiState,
    private val showSearchState: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolderState: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val showActionSheetState: MutableState<Boolean>,
) : @Composable BoxScope.() -> Unit {
    /**
     * The receiver scope is accepted only to fit the BoxScope content type and is not used. The
     * list fills the whole box on its own via fillMaxSize.
     */
    @Composable
    override fun invoke(scope: BoxScope) {
        // Bottom padding grows from 16 dp to 96 dp while viewModel.multiSelectMode is true, so in
        // that mode the last row can scroll 80 dp higher.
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
            // 页头
            item {
                // The header is always the first item and is present even when the list is empty.
                PanHeaderSection(
                    uiState = uiState,
                    viewModel = viewModel,
                    currentDirKey = currentDirKey,
                    listState = listState,
                    displayFiles = displayFiles,
                    onExit = onExit,
                    searchQueryState = searchQueryState,
                    showSearchState = showSearchState,
                    showCreateFolderState = showCreateFolderState,
                    scrollPositions = scrollPositions,
                )
            }

            // 面包屑路径行（仅有路径数据时显示）
            if ((uiState as Pan115CloudUiState.Loaded).pathNames.isNotEmpty()) {
                // The cast means this content must only be composed with a Loaded state; any other
                // Pan115CloudUiState subtype throws ClassCastException here. The breadcrumb item
                // is skipped when pathNames is empty.
                item {
                    PanPathSection(
                        currentDirKey = currentDirKey,
                        listState = listState,
                        viewModel = viewModel,
                        scrollPositions = scrollPositions,
                    )
                }
            }

            // 空状态
            if (displayFiles.isEmpty()) {
                // When displayFiles is empty, this item is added and the items call below
                // contributes zero rows, so the list shows the header, the optional path and this
                // section. Below, file rows are keyed by fid, which must be unique within
                // displayFiles because LazyColumn rejects duplicate keys. The header, path and
                // empty items use default positional keys.
                item {
                    PanEmptySection(
                        uiState = uiState,
                        searchQueryState = searchQueryState,
                    )
                }
            }

            // 文件条目列表
            items(
                count = displayFiles.size,
                key = { displayFiles[it].fid },
            ) { index ->
                PanFileRow(
                    displayFiles = displayFiles,
                    file = displayFiles[index],
                    viewModel = viewModel,
                    currentDirKey = currentDirKey,
                    listState = listState,
                    showActionSheetState = showActionSheetState,
                    scrollPositions = scrollPositions,
                )
            }
        }
    }
}
