/*
 * Cross-fades the screen body whenever the observed UI state changes. The state is read during
 * composition, so a new value triggers recomposition. Each state snapshot, outgoing or incoming,
 * is drawn by GuangYaCloudStateBody with the same list state, scroll map, search and dialog flags.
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
import com.ixsanex.app.ui.viewmodel.GuangYaCloudUiState
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

class GuangYaCloudStateContent(
    private val state: State<GuangYaCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: GuangYaCloudViewModel,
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
    @Composable
    operator fun invoke() {
        // Reading the value here subscribes this composable, so each new state becomes the
        // animation target on the next recomposition.
        val uiState = state.value
        // A transition starts only when the target differs from the previous one by equality, so
        // an equal state produces no fade. The incoming content fades in from fully transparent at
        // the default effect speed while the outgoing one fades out to transparent at the fast
        // speed, both running together.
        AnimatedContent(
            targetState = uiState,
            transitionSpec = {
                fadeIn(animationSpec = effectsDefault(), initialAlpha = 0f) togetherWith
                        fadeOut(animationSpec = effectsFast(), targetAlpha = 0f)
            },
            label = "guangyaCloudState",
        ) { currentState ->
            GuangYaCloudStateBody(currentState, onExit, viewModel, listState, scrollPositions, scrollBehavior, displayFiles, searchQuery, showSearch, currentDirKey, showCreateFolder, showActionSheet, batchInitial, showBatchActions, showDeleteConfirm)
        }
    }
}
