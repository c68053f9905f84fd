/*
 * Cross-fades the screen body whenever the UI state read from stateDelegate changes. It is a
 * composable function object, so it can be passed wherever a plain composable lambda is expected.
 * Every other constructor argument is forwarded unchanged to ScreenBody, so during a transition
 * only the state differs between the outgoing and incoming content. The caller owns the shared
 * hoisted state, such as the search query, dialog flags and the scroll-position map, and code
 * further down mutates it.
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.Pan115CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

/**
 * AnimatedContent 状态管理与屏幕主体委托
 */
internal class AnimatedStateContent(
    private val stateDelegate: State<Pan115CloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: Pan115CloudViewModel,
    private val listState: LazyListState,
    private val scrollPositions: SnapshotStateMap<String, Int>,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val displayFiles: List<ShareFile>,
    private val searchQueryState: MutableState<String>,
    private val showSearchState: MutableState<Boolean>,
    private val currentDirKey: String,
    private val showCreateFolderState: MutableState<Boolean>,
    private val showActionSheetState: MutableState<Boolean>,
    private val batchInitialState: MutableState<BatchStep>,
    private val showBatchActionsState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Invoking the object composes it. Reading stateDelegate.value here subscribes this scope, so
     * a new UI state recomposes it and starts a transition.
     */
    @Composable
    override fun invoke() {
        // This snapshot of the current state is the animation target. AnimatedContent compares old
        // and new targets with equals to decide whether to animate.
        val origState = stateDelegate.value

        // While a transition runs, both the old and the new state's ScreenBody are composed. The
        // new one fades in with effectsDefault while the old one fades out with effectsFast. The
        // spec lambda is remembered without keys, so the same instance is reused across
        // recompositions.
        AnimatedContent(
            targetState = origState,
            transitionSpec = remember {
                {
                    (fadeIn(animationSpec = effectsDefault())) togetherWith
                        (fadeOut(animationSpec = effectsFast()))
                }
            },
            label = "pan115CloudState",
        ) { state ->
            ScreenBody(
                state = state,
                onExit = onExit,
                viewModel = viewModel,
                listState = listState,
                scrollPositions = scrollPositions,
                scrollBehavior = scrollBehavior,
                displayFiles = displayFiles,
                searchQueryState = searchQueryState,
                showSearchState = showSearchState,
                currentDirKey = currentDirKey,
                showCreateFolderState = showCreateFolderState,
                showActionSheetState = showActionSheetState,
                batchInitialState = batchInitialState,
                showBatchActionsState = showBatchActionsState,
                showDeleteConfirmState = showDeleteConfirmState,
            )
        }
    }
}
