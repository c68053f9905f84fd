/*
 * Chooses the body of the ILanzou cloud screen from the current ILanzouCloudUiState: a full-size
 * loading indicator, a page-level error with retry and exit, or, for any other state, a
 * pull-to-refresh file list with a multi-select bar laid over its bottom edge. The class holds
 * only the screen's state holders and callbacks and hands them to PullToRefreshBoxContent and
 * ILanzouMultiSelectBarContent. Both of those are built during composition and invoked inside the
 * matching Compose scopes. The MutableState flags are shared with those children, which can set
 * them, while the view model's multiSelectMode decides whether the bar is shown.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.ILanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

/**
 * Body of the ILanzou cloud screen; cross-fades between the UI states.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class ILanzouCloudContent(
    private val uiState: State<ILanzouCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: ILanzouCloudViewModel,
    private val listState: LazyListState,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val displayFiles: List<ShareFile>,
    private val searchQuery: MutableState<String>,
    private val showSearch: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolder: MutableState<Boolean>,
    private val showActionSheet: MutableState<Boolean>,
    private val batchInitial: MutableState<BatchStep>,
    private val showBatchActions: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {

    /**
     * Reads uiState.value during composition, so any new state value makes this recompose and pick
     * a new branch.
     */
    @Composable
    operator fun invoke() {
        // With no contentKey given, the state itself is the key. Any new state unequal to the
        // previous one, even one loaded state replacing another, starts a transition in which the
        // incoming content fades in while the outgoing one fades out at the same time.
        AnimatedContent(
            targetState = uiState.value,
            transitionSpec = {
                fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast())
            },
            label = "ilanzouCloudState",
        ) { state ->
            when (state) {
                is ILanzouCloudUiState.Loading -> {
                    LoadingState(
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                is ILanzouCloudUiState.Error -> {
                    // The error page's retry goes back to the view model, and its logout action
                    // reuses the same onExit callback that the screen uses for leaving.
                    ErrorState(
                        level = ErrorLevel.PAGE,
                        message = state.message,
                        onRetry = { viewModel.retry() },
                        onLogout = onExit,
                    )
                }
                else -> Box(modifier = Modifier.fillMaxSize()) {
                    // Every state other than Loading and Error lands here, and that state is
                    // passed on to PullToRefreshBoxContent, which casts it to Loaded. The refresh
                    // indicator follows viewModel.isRefreshing, not a local flag.
                    PullToRefreshBox(
                        isRefreshing = viewModel.isRefreshing,
                        onRefresh = { viewModel.refresh() },
                    ) {
                        // PullToRefreshBoxContent's invoke is a member extension, so with()
                        // supplies the instance as dispatch receiver. A fresh instance is built on
                        // each recomposition, carrying the current state and file list.
                        with(
                            PullToRefreshBoxContent(
                                scrollBehavior, viewModel, listState, displayFiles, onExit, searchQuery,
                                state, showSearch, currentDirKey, showCreateFolder, scrollPositions,
                                showActionSheet,
                            )
                        ) {
                            // PullToRefreshBox's content lambda has a BoxScope receiver, which is
                            // the extension receiver that invoke requires.
                            this@PullToRefreshBox.invoke()
                        }
                    }
                    // Placed after the pull-to-refresh box inside the same Box, so the bar draws
                    // above the list. Modifier.align comes from the Box's scope and pins the bar
                    // to the bottom centre while multiSelectMode is true.
                    AnimatedVisibility(
                        visible = viewModel.multiSelectMode,
                        modifier = Modifier.align(Alignment.BottomCenter),
                    ) {
                        with(
                            ILanzouMultiSelectBarContent(viewModel, batchInitial, showBatchActions, showDeleteConfirm)
                        ) {
                            // The explicit label selects the AnimatedVisibilityScope receiver that
                            // ILanzouMultiSelectBarContent's invoke requires.
                            this@AnimatedVisibility.invoke()
                        }
                    }
                }
            }
        }
    }

}
