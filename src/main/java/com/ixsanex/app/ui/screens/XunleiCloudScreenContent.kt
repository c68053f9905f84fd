/*
 * Cross-fades the screen body between UI states. Each new value of the observed state becomes the
 * animation target, and the content lambda draws that state through XunleiCloudStateContent. The
 * view model, list state, scroll behavior and four dialog flags are passed through unchanged, so
 * the caller and every animated frame share them across transitions.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixsanex.app.ui.viewmodel.XunleiCloudUiState
import com.ixsanex.app.ui.viewmodel.XunleiCloudViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun XunleiCloudScreenContent(
    uiState: State<XunleiCloudUiState>,
    onExit: () -> Unit,
    viewModel: XunleiCloudViewModel,
    listState: LazyListState,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheet: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>
) {
    // Fade-in (200 ms) and fade-out (140 ms) run together, so the old content vanishes before the
    // new one is fully shown. A transition starts only when the new state is not equal to the
    // previous one.
    AnimatedContent(
        targetState = uiState.value,
        transitionSpec = {
            fadeIn(animationSpec = tween(200)) togetherWith
                fadeOut(animationSpec = tween(140))
        },
        label = "xunleiCloudState"
    ) { currentState ->
        XunleiCloudStateContent(
            currentState = currentState,
            onExit = onExit,
            viewModel = viewModel,
            listState = listState,
            scrollBehavior = scrollBehavior,
            showActionSheet = showActionSheet,
            showShare = showShare,
            showMove = showMove,
            showDeleteConfirm = showDeleteConfirm
        )
    }
}
