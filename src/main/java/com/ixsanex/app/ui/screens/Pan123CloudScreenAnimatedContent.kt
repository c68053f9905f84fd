package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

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
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`,
        "C136@5735L92,140@5878L10685,134@5656L10907:Pan123CloudScreen.kt#gqbu53")
    // The body is skipped only when the low two bits of $changed are exactly 2 and the composer
    // allows skipping. Any other value forces the AnimatedContent call to run again.
    if ((`$changed` and 3) != 2 || !`$composer`.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(316510851, `$changed`, -1,
            "com.ixsanex.app.ui.screens.Pan123CloudScreen.<anonymous> (Pan123CloudScreen.kt:134)")
      }
      // Reading state.value here subscribes this scope, so every new ui state recomposes it and
      // hands AnimatedContent a new target.
      val uiState = state.value
      // The cross-fade transition spec is created once and remembered.
      `$composer`.startReplaceGroup(-1730914608)
      val transform = run {
        sourceInformation(`$composer`, "CC(remember):Pan123CloudScreen.kt#9igjgp")
        val value = `$composer`.rememberedValue()
        // Composer.Empty appears only on the first composition. No inputs are checked, so the fade
        // spec is never rebuilt after that.
        if (value === Composer.Empty) {
          val value: AnimatedContentTransitionScope<Pan123CloudUiState>.() -> ContentTransform = {
            fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast())
          }
          `$composer`.updateRememberedValue(value)
          value
        } else {
          value
        }
      } as AnimatedContentTransitionScope<Pan123CloudUiState>.() -> ContentTransform
      `$composer`.endReplaceGroup()
      // Each distinct uiState value starts a transition: the new content fades in at the default
      // speed while the old one fades out faster.
      AnimatedContent(uiState, null, transform, null, "pan123CloudState", null,
          rememberComposableLambda(-1087084391, true,
              Pan123CloudScreenStateContent(onExit, viewModel, listState, scrollBehavior,
                  showActionSheet, showShare, showMove, showDeleteConfirm),
              `$composer`, 54),
          `$composer`, 1597824, 42)
      // traceEventEnd runs only when a trace is active, matching the traceEventStart above.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
