/*
 * Crossfades the Lanzou cloud screen between UI states: each time the value held in uiState
 * changes, AnimatedContent fades the new body in with the default effect timing while the old one
 * fades out with the fast timing. The class holds the state handles and callbacks and hands all of
 * them except uiState to lanzouCloudStateBody, which returns the content lambda that runs for each
 * target state. Reading uiState.value inside invoke makes the composable recompose when the state
 * changes.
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
import com.ixsanex.app.ui.viewmodel.LanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

/**
 * The search and dialog flags arrive as MutableState handles, so the body can both read and set
 * them, while currentDirKey and displayFiles are plain values fixed for this instance.
 */
private class LanzouCloudStateContent(
    private val uiState: State<LanzouCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: LanzouCloudViewModel,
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
    private val showDeleteConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // AnimatedContent keeps the outgoing state's content composed until its fade ends, so the
        // body lambda can run for the old and the new state at the same time.
        AnimatedContent(
            targetState = uiState.value,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            label = "lanzouCloudState",
            content = lanzouCloudStateBody(onExit, viewModel, listState, scrollPositions, scrollBehavior, displayFiles, searchQuery, showSearch, currentDirKey, showCreateFolder, showActionSheet, batchInitial, showBatchActions, showDeleteConfirm)
        )
    }
}
