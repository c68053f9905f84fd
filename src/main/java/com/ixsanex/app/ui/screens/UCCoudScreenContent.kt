/*
 * Draws the screen for whichever UCCloudUiState is current: a centred spinner while loading, a
 * message with back and retry buttons on error, and the folder list once loaded.
 * UCCoudScreenContent holds the state and callbacks and passes them to UCCoudScreenBody inside an
 * AnimatedContent. For a loaded folder, the body stacks three things in one box: the
 * pull-to-refresh list, a scroll-to-top button and the multi-select bar. The MutableState flags
 * and the scrollPositions map are shared with the child composables, which set them from clicks
 * and scrolling.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.UCCloudUiState
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.components.ScrollToTopButton
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast

/**
 * Stores references only; each MutableState and the scrollPositions map are owned by the caller,
 * so writes made by child composables are seen by everyone holding the same objects.
 */
internal class UCCoudScreenContent(
    private val stateHolder: State<UCCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: UCCoudViewModel,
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
     * contentKey maps each state to its class, so the fade runs only when the state kind changes,
     * such as Loading to Loaded. Moving from one Loaded folder to another keeps the same content
     * and just recomposes it with the new s.
     */
    @Composable
    operator fun invoke() {
        // The body must use the lambda's s and not stateHolder.value. During a fade the outgoing
        // content keeps rendering the old state.
        AnimatedContent(
        targetState = stateHolder.value,
        transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
        contentKey = { it::class },
        label = "ucCloudState",
    ) { s ->
        UCCoudScreenBody(s, viewModel, listState, scrollPositions, displayFiles, searchQuery, showSearch, currentDirKey, showCreateFolder, showActionSheet, batchInitial, showBatchActions, showDeleteConfirm, onExit, scrollBehavior, this)
    }
    }
}

/**
 * Renders one UCCloudUiState value, which is the snapshot handed in by AnimatedContent, so an
 * outgoing state can still draw while it fades.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UCCoudScreenBody(
    uiState: UCCloudUiState, viewModel: UCCoudViewModel,
    listState: LazyListState, scrollPositions: SnapshotStateMap<String, Int>,
    displayFiles: List<ShareFile>, searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>,
    currentDirKey: String, showCreateFolder: MutableState<Boolean>,
    showActionSheet: MutableState<Boolean>,
    batchInitial: MutableState<BatchStep>, showBatchActions: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>, onExit: () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior,
    animatedContentScope: AnimatedContentScope
) {
    // UCCloudUiState is matched by kind, and each branch fills the whole box so the fade covers
    // the full screen.
    when (uiState) {
        is UCCloudUiState.Loading -> {
            // The loading indicator is centred both ways.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                IxsaNexLoading()
            }
        }
        is UCCloudUiState.Error -> {
            // The error text comes straight from the state and gets 32dp of side padding so long
            // messages wrap inside the screen.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = uiState.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Back calls the caller's onExit. Retry calls viewModel.loadRoot, which
                    // restarts from the root listing.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = onExit) { Text("返回") }
                        TextButton(onClick = { viewModel.loadRoot() }) { Text("重试") }
                    }
                }
            }
        }
        is UCCloudUiState.Loaded -> {
            // TopStart is the default alignment for the list; the button and the bar set their own
            // alignment inside this box.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // 路径切换时恢复该目录的滚动位置
                val path = remember(uiState.pathNames) { uiState.pathNames.joinToString("/") }
                // The effect restarts only when the joined path changes, so a refresh of the same
                // folder does not move the list. A folder with no saved index opens at item 0.
                LaunchedEffect(path) { listState.scrollToItem(scrollPositions[path] ?: 0) }

                // The refresh indicator follows viewModel.refreshing, and a pull calls
                // viewModel.refresh.
                PullToRefreshBox(
                    isRefreshing = viewModel.refreshing, onRefresh = { viewModel.refresh() },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Header with search, back item, empty text and the file rows; a row that
                    // opens a folder stores the list index under the path it leaves.
                    UCCoudScreenPullToRefreshContent(
                        scrollBehavior, viewModel, listState, displayFiles, onExit, searchQuery, uiState,
                        showSearch, currentDirKey, showCreateFolder, scrollPositions, showActionSheet
                    )(this)
                }
                // 滚动回顶浮动按钮 — 批量操作栏激活时抬高避免遮挡
                ScrollToTopButton(
                    listState = listState,
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = if (viewModel.multiSelectMode) 104.dp else 16.dp)
                )
                // The bar is shown only in multi-select mode. initialOffsetY = { it } starts it
                // one full bar height below its place, so it slides up from off-screen. It leaves
                // with the faster specs, so it hides sooner than it appears.
                AnimatedVisibility(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    visible = viewModel.multiSelectMode,
                    enter = slideInVertically(
                        initialOffsetY = { it },
                        animationSpec = spatialDefault()
                    ) + fadeIn(animationSpec = effectsDefault()),
                    exit = slideOutVertically(
                        targetOffsetY = { it },
                        animationSpec = spatialFast()
                    ) + fadeOut(animationSpec = effectsFast())
                ) {
                    // The bar gets this AnimatedVisibilityScope as its scope argument.
                    UCCoudScreenMultiSelectBarContent(viewModel, batchInitial, showBatchActions, showDeleteConfirm)(this)
                }
            }
        }
    }
}
