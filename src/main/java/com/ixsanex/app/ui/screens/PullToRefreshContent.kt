/*
 * Lays out the cloud drive body inside a Box. `PullToRefreshContent` remembers a content lambda
 * that calls `buildListContent`, which fills the LazyColumn with a header, an optional back row,
 * an empty-state text and one row per file. Over the list sit a scroll-to-top button and a batch
 * action bar that animates in and out with multi-select mode. In multi-select mode the list gains
 * extra bottom padding and the button is raised, so the bar does not cover them. `uiState` is cast
 * to `Loaded` when the list is built, so this content suits only a loaded state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.components.ScrollToTopButton
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

/**
 * Adds items to `lazyColumn` in a fixed order. Both casts of `uiState` to `Loaded` throw
 * `ClassCastException` for any other state.
 */
private fun buildListContent(
    uiState: QuarkCloudUiState,
    list: List<ShareFile>,
    model: QuarkCloudViewModel,
    currentDirKey: String,
    listState: LazyListState,
    onExit: () -> Unit,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showCreateFolder: MutableState<Boolean>,
    scrollPositions: SnapshotStateMap<String, Int>,
    lazyColumn: LazyListScope,
) {
    // The header is always item 0, so file rows start at LazyColumn index 1, or 2 when the back
    // item is shown.
    lazyColumn.item {
        CloudDriveHeaderItem(
            model,
            uiState as QuarkCloudUiState.Loaded,
            currentDirKey,
            listState,
            list,
            onExit,
            showSearch,
            searchQuery,
            showCreateFolder,
            scrollPositions,
        ).run { Content() }
    }
    // The back-to-parent row is added only when `pathNames` has at least one entry.
    if ((uiState as QuarkCloudUiState.Loaded).pathNames.isNotEmpty()) {
        lazyColumn.item {
            BackToParentItemContent(currentDirKey, listState, model, scrollPositions)(this)
        }
    }
    // With an empty list the items call below adds nothing, so this placeholder is the only row
    // after the header and back item.
    if (list.isEmpty()) {
        lazyColumn.item {
            EmptyOrNoMatchText(uiState, searchQuery)(this)
        }
    }
    // Each row is keyed by its `fid`. LazyColumn requires unique keys, so two files with the same
    // `fid` in one list make it throw. The same list is passed as both `items` and `displayFiles`.
    lazyColumn.items(
        count = list.size,
        key = { index -> list[index].fid },
    ) { index ->
        CloudDriveItemContent(
            list,
            list,
            model,
            currentDirKey,
            listState,
            scrollPositions,
            index,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.PullToRefreshContent(
    scrollBehavior: TopAppBarScrollBehavior,
    viewModel: QuarkCloudViewModel,
    listState: LazyListState,
    displayFiles: List<ShareFile>,
    onExit: () -> Unit,
    searchQuery: MutableState<String>,
    uiState: QuarkCloudUiState,
    showSearch: MutableState<Boolean>,
    currentDirKey: String,
    showCreateFolder: MutableState<Boolean>,
    scrollPositions: SnapshotStateMap<String, Int>,
    batchInitial: MutableState<BatchStep>,
    showBatchActions: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Connecting the nested scroll here lets the list's scroll deltas reach the top app bar's
    // scroll behavior.
    val modifier = Modifier
        .fillMaxSize()
// 滚动时自动折叠/展开 TopAppBar
        .nestedScroll(scrollBehavior.nestedScrollConnection)
// 多选模式下底部额外留出操作栏高度，避免遮挡列表内容
    val contentPadding = if (viewModel.multiSelectMode) {
        // Example: in multi-select mode the bottom inset is 96dp instead of 16dp, while the other
        // three sides stay at 16dp.
        PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 96.dp)
    } else {
        PaddingValues(16.dp)
    }
    val arrangement = Arrangement.spacedBy(listGroupGap)
    // The lambda is recreated only when one of these keys changes, for example a new
    // `displayFiles` list or a new `uiState`. `showCreateFolder` and `scrollPositions` are not
    // keys, so the lambda keeps the instances it first captured.
    val listContent = remember<LazyListScope.() -> Unit>(
        viewModel,
        displayFiles,
        onExit,
        searchQuery,
        uiState,
        showSearch,
        currentDirKey,
        listState,
    ) {
        {
            buildListContent(
                uiState,
                displayFiles,
                viewModel,
                currentDirKey,
                listState,
                onExit,
                showSearch,
                searchQuery,
                showCreateFolder,
                scrollPositions,
                this,
            )
        }
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = arrangement,
        content = listContent,
    )
    // Anchored bottom-end. Its bottom padding goes from 16dp to 104dp in multi-select mode, so it
    // stays above the action bar.
    ScrollToTopButton(
        listState,
        Modifier
            .align(Alignment.BottomEnd)
            .padding(end = 16.dp, bottom = if (viewModel.multiSelectMode) 104.dp else 16.dp),
    )
    val multiSelectMode = viewModel.multiSelectMode
    // Entry uses the default spatial and effects specs, and exit uses their fast variants.
    val enterSpec = spatialDefault<IntOffset>()
    // The batch action bar slides in from below its own height
    val enter = slideInVertically(
        animationSpec = enterSpec,
        initialOffsetY = { it },
    ).plus(fadeIn(animationSpec = effectsDefault(), initialAlpha = 0f))
    val exitSpec = spatialFast<IntOffset>()
    // `targetOffsetY = { it }` moves the bar down by its full height, so it leaves through the
    // bottom edge as it fades to alpha 0.
    val exit = slideOutVertically(
        animationSpec = exitSpec,
        targetOffsetY = { it },
    ).plus(fadeOut(animationSpec = effectsFast(), targetAlpha = 0f))
    // Visibility follows `multiSelectMode` directly, so entering or leaving multi-select runs the
    // enter or exit animation.
    AnimatedVisibility(
        visible = multiSelectMode,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = enter,
        exit = exit,
    ) {
        // The value returned by `BatchActionBarContent` is invoked with this
        // `AnimatedVisibilityScope`. It shares the batch and delete-confirm state holders with the
        // rest of the screen.
        BatchActionBarContent(
            viewModel,
            batchInitial,
            showBatchActions,
            showDeleteConfirm,
        )(this)
    }
}
