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
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

// Cross-fades between the cloud UI states and renders the pane for the current one.
@Composable
internal fun CloudDriveScreenContent(
    stateDelegate: State<QuarkCloudUiState>,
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
    // that parameter, not from stateDelegate.value. The two panes briefly overlap and share the
    // same list state, scroll map and dialog flags. The old pane leaves on the fast spec and the
    // new one enters on the default spec. A new state equal to the current one starts no
    // transition.
    AnimatedContent(
        targetState = stateDelegate.value,
        transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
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
