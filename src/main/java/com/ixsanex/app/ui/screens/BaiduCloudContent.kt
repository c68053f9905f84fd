/*
 * Shows the Baidu cloud screen body for the current ui state, cross-fading whenever that state
 * changes. It reads the state from a State holder and hands the chosen state to
 * BaiduCloudScreenContent. It passes on the exit callback, view model, list and scroll state, and
 * the shared dialog flags unchanged. Those flags are the same MutableState objects the
 * multi-select bar writes, so both parts open the same sheets.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.BaiduCloudUiState
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel

@OptIn(ExperimentalMaterial3Api::class)
internal class BaiduCloudContent(
    private val stateHolder: State<BaiduCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: BaiduCloudViewModel,
    private val listState: LazyListState,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val showActionSheet: MutableState<Boolean>,
    private val limitHintDismissed: MutableState<Boolean>,
    private val pendingBaiduDownload: MutableState<String?>,
    private val showBaiduLimitDialog: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading .value during composition makes this composable recompose when the holder
        // changes.
        val uiState = stateHolder.value

        // Each change of ui state kind starts a transition; a new state of the same kind redraws in
        // place. The remembered spec fades the new content in with the default effect timing while
        // the old content fades out with the faster one.
        AnimatedContent(
            targetState = uiState,
            transitionSpec = remember { { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) } },
            contentKey = { it::class },
            label = "baiduCloudState",
            content = {
                BaiduCloudScreenContent(
                    onExit,
                    viewModel,
                    listState,
                    scrollBehavior,
                    showActionSheet,
                    limitHintDismissed,
                    pendingBaiduDownload,
                    showBaiduLimitDialog,
                    showShare,
                    showMove,
                    showDeleteConfirm
                )(this, it)
            }
        )
    }
}
