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

import kotlin.Unit

/**
 * Cross-fades the screen body whenever the UI state value changes.
 */
internal class UCCoudScreenContent(
    private val stateDelegate: State<UCCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: UCCoudViewModel,
    private val listState: LazyListState,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val displayFiles: List<ShareFile>,
    private val searchQueryDelegate: MutableState<String>,
    private val showSearchDelegate: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolderDelegate: MutableState<Boolean>,
    private val showActionSheetDelegate: MutableState<Boolean>,
    private val batchInitialDelegate: MutableState<BatchStep>,
    private val showBatchActionsDelegate: MutableState<Boolean>,
    private val showDeleteConfirmDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The body must use the lambda's s and not stateDelegate.value. During a fade the outgoing
        // content keeps rendering the old state.
        AnimatedContent(
        targetState = stateDelegate.value,
        transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
        label = "ucCloudState",
    ) { s ->
        UCCoudScreenBody(s, onExit, viewModel, listState, scrollPositions, scrollBehavior, displayFiles, searchQueryDelegate, showSearchDelegate, currentDirKey, showCreateFolderDelegate, showActionSheetDelegate, batchInitialDelegate, showBatchActionsDelegate, showDeleteConfirmDelegate)
    }
    }
}
