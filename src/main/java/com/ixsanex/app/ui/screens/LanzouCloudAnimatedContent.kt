/*
 * Chooses what the cloud file screen shows for each UI state: a centered spinner while loading, an
 * error message with back and retry buttons, or the loaded file list. In the loaded case it
 * restores the saved scroll position whenever the directory path changes, and wraps the list in
 * pull-to-refresh driven by the view model's refreshing flag. On top of the list it adds a
 * scroll-to-top button and a batch action bar that slides in from the bottom while multi-select
 * mode is on. The caller owns the dialog and sheet flags as MutableState holders, and this code
 * only sets them.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.components.ScrollToTopButton
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.LanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

/**
 * AnimatedContent 状态路由。
 *
 * 每个分支: Loading / Error / Loaded。
 * Loaded 分支需要的外部状态通过参数传入。
 */
@Composable
internal fun AnimatedContentScope.LanzouCloudAnimatedContent(
    state: LanzouCloudUiState,
    viewModel: LanzouCloudViewModel,
    onExit: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    listState: LazyListState,
    displayFiles: List<ShareFile>,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>,
    currentDirKey: String,
    showCreateFolder: MutableState<Boolean>,
    scrollPositions: SnapshotStateMap<String, Int>,
    showActionSheet: MutableState<Boolean>,
    batchInitial: MutableState<BatchStep>,
    showBatchActions: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Each branch fills the whole area, so swapping states replaces full-size content.
    when (state) {
        is LanzouCloudUiState.Loading -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                IxsaNexLoading()
            }
        }

        is LanzouCloudUiState.Error -> {
            // The error text comes straight from the state, so whatever message the view model
            // built is shown unchanged.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = onExit) { Text("返回") }
                        // Retry calls loadRoot, while the pull gesture in the loaded branch calls
                        // refresh.
                        TextButton(onClick = { viewModel.loadRoot() }) { Text("重试") }
                    }
                }
            }
        }

        is LanzouCloudUiState.Loaded -> {
            // TopStart alignment positions the list; the overlays below set their own bottom
            // alignment with align.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // 目录切换时恢复滚动位置
                val pathKey = remember(state.pathNames) { state.pathNames.joinToString("/") }
                // pathKey joins the directory names with "/", so for example ["a", "b"] becomes
                // "a/b". It is remembered per pathNames, so the effect restarts only when the path
                // changes. A refresh within the same directory keeps the key and does not restore
                // the position again.
                LaunchedEffect(pathKey) {
                    restoreScrollPosition(listState, scrollPositions, pathKey)
                }
                // The refresh indicator follows viewModel.refreshing, so it stays visible until
                // the view model clears that flag.
                PullToRefreshBox(
                    isRefreshing = viewModel.refreshing,
                    onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The list gets the same listState that the restore effect and the
                    // scroll-to-top button use, so all three read and move one scroll position.
                    LoadedListContent(
                        viewModel = viewModel,
                        state = state,
                        listState = listState,
                        scrollBehavior = scrollBehavior,
                        displayFiles = displayFiles,
                        searchQuery = searchQuery,
                        showSearch = showSearch,
                        currentDirKey = currentDirKey,
                        showCreateFolder = showCreateFolder,
                        scrollPositions = scrollPositions,
                        onExit = onExit,
                        showActionSheet = showActionSheet,
                    )
                }
                // 返回顶部浮动按钮（右下角）
                ScrollToTopButton(
                    listState = listState,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = 16.dp,
                            bottom = if (viewModel.multiSelectMode) (48.dp + 56.dp) else 16.dp,
                        ),
                )
                // 多选操作栏：底部滑入/滑出动画
                AnimatedVisibility(
                    visible = viewModel.multiSelectMode,
                    enter = slideInVertically(spatialDefault(), initialOffsetY = { it }) + fadeIn(effectsDefault()),
                    exit = slideOutVertically(spatialFast(), targetOffsetY = { it }) + fadeOut(effectsFast()),
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) {
                    // While multi-select is on, the scroll-to-top button's bottom padding grows
                    // from 16dp to 104dp (48 + 56) to clear this bar. The bar enters and exits
                    // offset by its own full height, so it slides in from the bottom edge. Picking
                    // a step writes batchInitial before setting showBatchActions, so the batch
                    // actions view opens with that step already set.
                    BatchActionBar(
                        viewModel = viewModel,
                        onNavigateToStep = { step ->
                            batchInitial.value = step
                            showBatchActions.value = true
                        },
                        onShowDeleteConfirm = { showDeleteConfirm.value = true },
                    )
                }
            }
        }
    }
}
