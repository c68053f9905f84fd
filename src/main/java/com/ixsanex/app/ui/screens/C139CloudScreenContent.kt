/*
 * Renders the cloud screen body from the UI state: a centred spinner while loading, a message with
 * exit and retry actions on error, or a pull-to-refresh list with a scroll-to-top button and an
 * animated multi-select bar once loaded. The loaded branch also reads refreshing and
 * multiSelectMode straight from the view model, so changes to those recompose it alongside state.
 * The caller owns the sheet and dialog flags and passes them as MutableState, so the list and
 * multi-select contents can open them by setting the value.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.components.ScrollToTopButton
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.C139CloudUiState
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

/**
 * Being an extension on AnimatedContentScope, it can only be called from inside an AnimatedContent
 * content block.
 */
@Composable
internal fun AnimatedContentScope.C139CloudScreenContent(
    state: C139CloudUiState,
    onExit: () -> Unit,
    viewModel: C139CloudViewModel,
    listState: LazyListState,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheet: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // Exactly one of the three branches renders; any other state subtype would draw nothing.
    when (state) {
        is C139CloudUiState.Loading -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }

        is C139CloudUiState.Error -> {
            // Keyed on viewModel, so the same lambda instance survives recompositions and the
            // button's onClick stays stable; a new view model produces a new lambda.
            val doLoadRoot = remember(viewModel) { { viewModel.loadRoot() } }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp))
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(onClick = onExit) {
                            Text("返回")
                        }
                        // Retry reloads from the root through loadRoot rather than calling
                        // refresh, so it does not depend on a folder already being loaded.
                        TextButton(onClick = doLoadRoot) {
                            Text("重试")
                        }
                    }
                }
            }
        }

        is C139CloudUiState.Loaded -> {
            // Remembered per view model for the same reason as doLoadRoot, giving PullToRefreshBox
            // a stable onRefresh.
            val doRefresh = remember(viewModel) { { viewModel.refresh() } }
            // The multi-select bar slides by its full height
            val fullHeightOffset = remember { { h: Int -> h } }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The indicator follows viewModel.refreshing, not the state, so the list stays
                // visible and usable during a refresh.
                PullToRefreshBox(
                    isRefreshing = viewModel.refreshing,
                    onRefresh = doRefresh,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    C139CloudListContent(scrollBehavior, viewModel, listState, state, onExit, showActionSheet)
                }
                // With the multi-select bar showing, the bottom padding rises from 16dp to 104dp
                // to lift the button clear of the bar; without it, the button would be drawn over
                // the bar.
                ScrollToTopButton(
                    listState,
                    Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = if (viewModel.multiSelectMode) 104.dp else 16.dp)
                )
                // The bar enters with the default motion specs and leaves with the faster ones,
                // and its fades start or end at alpha 0.
                AnimatedVisibility(
                    visible = viewModel.multiSelectMode,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(spatialDefault(), fullHeightOffset) + fadeIn(effectsDefault(), 0f),
                    exit = slideOutVertically(spatialFast(), fullHeightOffset) + fadeOut(effectsFast(), 0f),
                ) {
                    // The bar receives only the share, move and delete-confirm flags; the action
                    // sheet flag goes to the list content instead.
                    C139CloudMultiSelectContent(
                        viewModel,
                        showShare,
                        showMove,
                        showDeleteConfirm
                    )
                }
            }
        }
    }
}
