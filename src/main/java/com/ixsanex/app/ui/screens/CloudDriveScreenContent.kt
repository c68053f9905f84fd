package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

// Cross-fades between the cloud UI states and renders the pane for the current one.
@Composable
internal fun CloudDriveScreenContent(
    stateHolder: State<QuarkCloudUiState>,
    onExit: () -> Unit,
    viewModel: QuarkCloudViewModel,
    listState: LazyListState,
    scrollPositions: SnapshotStateMap<String, Int>,
    scrollBehavior: TopAppBarScrollBehavior,
    displayFiles: List<ShareFile>,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>,
    currentDirKey: String,
    showCreateFolder: MutableState<Boolean>,
    batchInitial: MutableState<BatchStep>,
    showBatchActions: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>
) {
    // The lambda's state can be the outgoing value while a fade runs, so the pane must render from
    // that parameter, not from stateHolder.value. On a change of kind the two panes briefly
    // overlap and share the same scroll map and dialog flags. The old pane leaves on the fast spec
    // and the new one enters on the default spec. A new state of the same kind starts no
    // transition.
    AnimatedContent(
        targetState = stateHolder.value,
        transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
        contentKey = { it::class },
        label = "cloudState"
    ) { state ->
        CloudDriveScreenContentPane(
            state = state,
            onExit = onExit,
            viewModel = viewModel,
            listState = listState,
            scrollPositions = scrollPositions,
            scrollBehavior = scrollBehavior,
            displayFiles = displayFiles,
            searchQuery = searchQuery,
            showSearch = showSearch,
            currentDirKey = currentDirKey,
            showCreateFolder = showCreateFolder,
            batchInitial = batchInitial,
            showBatchActions = showBatchActions,
            showDeleteConfirm = showDeleteConfirm
        )
    }
}

// One pane per state: loading, the error with a retry, or the loaded list under pull-to-refresh,
// which returns to the scroll position this folder was left at.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CloudDriveScreenContentPane(
    state: QuarkCloudUiState,
    onExit: () -> Unit,
    viewModel: QuarkCloudViewModel,
    listState: LazyListState,
    scrollPositions: SnapshotStateMap<String, Int>,
    scrollBehavior: TopAppBarScrollBehavior,
    displayFiles: List<ShareFile>,
    searchQuery: MutableState<String>,
    showSearch: MutableState<Boolean>,
    currentDirKey: String,
    showCreateFolder: MutableState<Boolean>,
    batchInitial: MutableState<BatchStep>,
    showBatchActions: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>
) {
    when (state) {
        is QuarkCloudUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { IxsaNexLoading() }
        is QuarkCloudUiState.Error -> Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { viewModel.refresh() }) { Text("重试") }
            TextButton(onClick = onExit) { Text("返回") }
        }
        is QuarkCloudUiState.Loaded -> {
            LaunchedEffect(currentDirKey) { restoreScrollPosition(listState, scrollPositions, currentDirKey) }
            PullToRefreshBox(
                isRefreshing = viewModel.isRefreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                PullToRefreshContent(
                    scrollBehavior, viewModel, listState, displayFiles, onExit, searchQuery, state, showSearch,
                    currentDirKey, showCreateFolder, scrollPositions, batchInitial, showBatchActions, showDeleteConfirm,
                )
            }
        }
    }
}
