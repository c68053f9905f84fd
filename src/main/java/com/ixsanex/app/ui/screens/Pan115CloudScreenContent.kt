/*
 * Draws the body of a cloud file screen from a Pan115CloudUiState, picking a full-screen loader,
 * an error panel with back and retry buttons, or the file list. The caller creates the list state,
 * the per-directory scroll map and the MutableState flags for search, dialogs, sheets and batch
 * steps, and hands them in through the constructor. The class passes these holders down to
 * Pan115CloudListContent and Pan115CloudBatchBar, so when those composables flip a flag, the
 * caller sees the change. The view model is read for refreshing and multiSelectMode on each
 * recomposition and is called for loadRoot and refresh from user actions.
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
import com.ixsanex.app.ui.viewmodel.Pan115CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

/**
 * Pan115 网盘界面主内容。
 * 负责根据 [Pan115CloudUiState] 切换 Loading / Error / Loaded 三种渲染分支，
 * 以及浮动操作按钮和批量操作栏。
 */
private class Pan115CloudScreenContent(
    private val onExit: () -> Unit,
    private val viewModel: Pan115CloudViewModel,
    private val listState: LazyListState,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val displayFiles: List<ShareFile>,
    private val searchQuery: MutableState<String>,
    private val showSearch: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolder: MutableState<Boolean>,
    private val showActionSheet: MutableState<Boolean>,
    private val batchInitial: MutableState<BatchStep?>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
    /**
     * Picks the branch by the runtime type of state. Each branch fills all the available size, so
     * switching between them never leaves part of the screen empty.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        state: Pan115CloudUiState
    ) {
        when (state) {
            is Pan115CloudUiState.Loading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                IxsaNexLoading()
            }

            is Pan115CloudUiState.Error -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The message is centred with 32dp of side padding, so long error text wraps
                    // inside the screen.
                    Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Back hands control to the caller through onExit and does nothing to the
                        // view model.
                        OutlinedButton(onClick = onExit) { Text("返回") }
                        // Retry always calls loadRoot, whichever directory was open when the error
                        // was shown.
                        TextButton(onClick = { viewModel.loadRoot() }) { Text("重试") }
                    }
                }
            }

            is Pan115CloudUiState.Loaded -> {
                // Keyed on pathNames, so the join runs again only when the path list changes. For
                // example, the list ["a","b"] gives the key "a/b".
                val dirPath: String = remember(state.pathNames) { state.pathNames.joinToString("/") }
                // The effect restarts, and the previous one is cancelled, each time dirPath
                // changes. The scroll effect receives the shared map together with this path, so
                // positions are tied to the joined path string.
                LaunchedEffect(dirPath) {
                    Pan115CloudScrollEffect(listState, scrollPositions, dirPath)
                }

                // The Box stacks its children in order, so the scroll-to-top button and the batch
                // bar are drawn above the refreshable list.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The indicator follows viewModel.refreshing, not the Loading state, and a
                    // pull gesture calls refresh().
                    PullToRefreshBox(
                        isRefreshing = viewModel.refreshing,
                        onRefresh = { viewModel.refresh() },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The MutableState holders are passed as they are, not as their values, so
                        // the list can open search, the create-folder dialog or the action sheet
                        // by writing to state the caller owns.
                        Pan115CloudListContent(
                            scrollBehavior = scrollBehavior,
                            viewModel = viewModel,
                            listState = listState,
                            displayFiles = displayFiles,
                            onExit = onExit,
                            searchQuery = searchQuery,
                            state = state,
                            showSearch = showSearch,
                            currentDirKey = currentDirKey,
                            showCreateFolder = showCreateFolder,
                            scrollPositions = scrollPositions,
                            showActionSheet = showActionSheet
                        )
                    }

                    // In multi-select mode the bottom padding grows from 16dp to 104dp, which
                    // lifts the button above the batch bar that appears at the bottom centre.
                    ScrollToTopButton(
                        listState = listState,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(
                            end = 16.dp,
                            bottom = if (viewModel.multiSelectMode) 104.dp else 16.dp
                        )
                    )

                    // On entry the bar slides up from an offset equal to its own height while
                    // fading in, using the default specs. On exit it slides back down and fades
                    // out using the fast spatial and effects specs.
                    AnimatedVisibility(
                        visible = viewModel.multiSelectMode,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        enter = slideInVertically(
                            animationSpec = spatialDefault(),
                            initialOffsetY = { it }) +
                                fadeIn(animationSpec = effectsDefault()),
                        exit = slideOutVertically(
                            animationSpec = spatialFast(),
                            targetOffsetY = { it }) +
                                fadeOut(animationSpec = effectsFast())
                    ) {
                        // Passing batchInitial, showBatchActions and showDeleteConfirm lets the
                        // bar start a batch step or ask for delete confirmation through state held
                        // by the caller.
                        Pan115CloudBatchBar(
                            viewModel = viewModel,
                            batchInitial = batchInitial,
                            showBatchActions = showBatchActions,
                            showDeleteConfirm = showDeleteConfirm
                        )
                    }
                }
            }
        }
    }
}
