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
import com.ixsanex.app.ui.viewmodel.Pan123CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

internal class Pan123CloudScreenAnimatedContent(
    private val state: State<Pan123CloudUiState>,
    private val onExit: () -> Unit,
    private val viewModel: Pan123CloudViewModel,
    private val listState: LazyListState,
    private val scrollBehavior: TopAppBarScrollBehavior,
    private val showActionSheet: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val showMove: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
      // Reading state.value here subscribes this scope, so every new ui state recomposes it and
      // hands AnimatedContent a new target.
      val uiState = state.value
      // Each change of uiState kind starts a transition: the new content fades in at the default
      // speed while the old one fades out faster. A new value of the same kind redraws in place.
      AnimatedContent(uiState, transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) }, contentKey = { it::class }, label = "pan123CloudState") {
          Pan123CloudScreenStateContent(onExit, viewModel, listState, scrollBehavior,
              showActionSheet, showShare, showMove, showDeleteConfirm)(this, it)
      }
  }
}
