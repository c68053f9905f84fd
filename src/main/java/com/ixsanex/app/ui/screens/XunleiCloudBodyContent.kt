/*
 * Shows the Xunlei cloud screen body and fades between versions of it whenever the UI state
 * changes. Calling the class as a composable reads the current state and passes it, with the view
 * model, list and scroll state and the four dialog flags, unchanged to XunleiCloudContent. The
 * same MutableState objects are handed through, so any change made to a flag is seen by both the
 * caller and the content.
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

import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.XunleiCloudUiState
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

/**
 * 迅雷云盘主体内容，状态切换时淡入淡出。
 */
internal class XunleiCloudBodyContent(
    private val stateHolder: State<XunleiCloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: XunleiCloudViewModel,
    private val listState: LazyListState,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val showActionSheet: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading value during composition subscribes to it, so a new state triggers recomposition
        // and gives AnimatedContent a new target.
        val state = stateHolder.value
        // When targetState changes kind, the new content fades in with effectsDefault timing
        // while the old content fades out with effectsFast, both at once; each copy gets its own
        // currentState, so the outgoing one keeps rendering the old state. A new value of the same
        // kind redraws in place.
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                (fadeIn(animationSpec = effectsDefault()) togetherWith
                    fadeOut(animationSpec = effectsFast()))
            },
            contentKey = { it::class },
            label = "xunleiCloudState",
        ) { currentState ->
            XunleiCloudContent(
                state = currentState,
                onExit = onExit,
                viewModel = viewModel,
                listState = listState,
                scrollBehavior = scrollBehavior,
                showActionSheet = showActionSheet,
                showShare = showShare,
                showMove = showMove,
                showDeleteConfirm = showDeleteConfirm,
            )
        }
    }
}
