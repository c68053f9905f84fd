/*
 * Renders the Pan123 cloud screen from the view model's UI state, cross-fading between the
 * loading, login-required, error and ready contents. In the ready state it lays out the folder as
 * a two-column grid or a list inside a scaffold with path navigation and selection controls. It
 * also reports result messages through a snackbar and hosts the action sheet plus the share, move
 * and delete-confirm overlays. Visibility of those overlays lives in MutableState flags owned by
 * the caller and shared with the multi-select bar, and most taps are forwarded to the view model
 * by method reference.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.Pan123CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

/**
 * stateDelegate.value is read inside the returned lambda rather than here, so the composable
 * running that lambda recomposes whenever the UI state changes.
 */
internal fun pan123CloudScreenContent(
    stateDelegate: State<Pan123CloudUiState>,
    onExit: () -> Unit,
    viewModel: Pan123CloudViewModel,
    listState: LazyListState,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheetDelegate: MutableState<Boolean>,
    showShareDelegate: MutableState<Boolean>,
    showMoveDelegate: MutableState<Boolean>,
    showDeleteConfirmDelegate: MutableState<Boolean>,
): @Composable () -> Unit = {
    val uiState = stateDelegate.value
    AnimatedContent(
        targetState = uiState,
        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(140)) },
        label = "pan123CloudState",
    ) { state ->
        when (state) {
            // AnimatedContent hands each branch its own state, which during a transition may be
            // the outgoing one; a 200 ms fade-in overlaps a 140 ms fade-out, and the error
            // screen's retry reloads the root.
            Pan123CloudUiState.Loading -> LoadingCenter()
            is Pan123CloudUiState.NeedLogin -> LoginRequired(state.message, onExit)
            is Pan123CloudUiState.Error -> ErrorScreen(state.message, viewModel::loadRoot, onExit)
            is Pan123CloudUiState.Ready -> {
                val items = state.items
                val selectedNames = viewModel.selectedNames
                val isSelecting = selectedNames.isNotEmpty()
                val pendingHighlight = viewModel.pendingHighlightName
                // The index is -1 both when nothing is pending and when the pending name is not in
                // this listing, since indexOfFirst returns -1 on no match; for example, pending
                // "b" in [a, b, c] gives 1.
                val pendingTargetIndex = if (pendingHighlight == null) {
                    -1
                } else {
                    items.indexOfFirst { it.name == pendingHighlight }
                }
                // Keyed on the pending name and its index, so the visibility check runs again when
                // a new highlight is requested or a changed listing moves the target to another
                // position.
                LaunchedEffect(viewModel, pendingHighlight, pendingTargetIndex) {
                    viewModel.consumeHighlightIfVisible(
                        lazyListState = listState,
                        displayIndex = pendingTargetIndex,
                    )
                }
                // The view-mode label names the mode it would switch to: in List mode it reads
                // "switch to grid", otherwise "switch to list"; selected and total counts come
                // from selectedNames and the ready items.
                Pan123CloudListScaffold(
                    path = state.path,
                    itemCount = items.size,
                    viewModeLabel = if (viewModel.viewMode == Pan123ViewMode.List) "切换为网格" else "切换为列表",
                    isSelecting = isSelecting,
                    selectedCount = selectedNames.size,
                    totalCount = items.size,
                    scrollBehavior = scrollBehavior,
                    listState = listState,
                    onNavigateBack = viewModel::navigateBack,
                    onToggleViewMode = viewModel::toggleViewMode,
                    onOpenActions = { showActionSheetDelegate.value = true },
                    onToggleSelectAll = viewModel::toggleSelectAll,
                    onCancelSelection = viewModel::clearSelection,
                    onNavigateTo = viewModel::navigateTo,
                ) { innerPadding, scrollConnection ->
                    if (items.isEmpty()) {
                        // An empty folder still receives the shared listState and the nested
                        // scroll connection, the same as the populated grid and list views.
                        EmptyFileStateScaffold(
                            message = "几何磁场下这里空空如也~",
                            listState = listState,
                            scrollConnection = scrollConnection,
                            modifier = Modifier.padding(innerPadding),
                        )
                    } else {
                        when (viewModel.viewMode) {
                            // In grid mode each item takes one cell of two fixed columns, and the
                            // scroll position comes from a grid state remembered for the current
                            // path rather than from listState.
                            Pan123ViewMode.Grid -> ProvideShimmerBounds(LocalShimmerBounds.current) {
                                LazyVerticalGrid(
                                    state = rememberPreservedGridState(pathSaveKey = state.path),
                                    columns = GridCells.Fixed(2),
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(innerPadding)
                                        .nestedScroll(scrollConnection),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    contentPadding = PaddingValues(top = 12.dp, bottom = 42.dp),
                                ) {
                                    // Item names serve as lazy keys, so names must be unique
                                    // within one listing because lazy layouts reject duplicate
                                    // keys; grid cells pass showAction = false and have no more
                                    // button, unlike list rows.
                                    items(
                                        items = items,
                                        key = { it.name },
                                        span = { GridItemSpan(1) },
                                    ) { item ->
                                        ShareFileGridRow(
                                            file = item,
                                            onClick = { viewModel.onItemClick(item) },
                                            onLongClick = { viewModel.toggleSelection(item.name) },
                                            leadingContent = if (viewModel.selectionMode) {
                                                { SelectionIcon(isSelected = item.name in selectedNames) }
                                            } else null,
                                            showAction = false,
                                        )
                                    }
                                }
                            }

                            // List mode scrolls with the shared listState, the same state passed
                            // to the highlight check and to the empty-folder view.
                            Pan123ViewMode.List -> ProvideShimmerBounds(LocalShimmerBounds.current) {
                                LazyColumn(
                                    state = listState,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(innerPadding)
                                        .nestedScroll(scrollConnection),
                                    contentPadding = PaddingValues(top = 12.dp, bottom = 42.dp),
                                ) {
                                    // Selection marks appear only while selectionMode is on,
                                    // matched by name against selectedNames; a long press toggles
                                    // an item by name and the more button opens that item's
                                    // actions.
                                    items(items, key = { it.name }) { item ->
                                        ShareFileRow(
                                            file = item,
                                            onClick = { viewModel.onItemClick(item) },
                                            onMoreClick = { viewModel.showItemActions(item) },
                                            onLongClick = { viewModel.toggleSelection(item.name) },
                                            leadingContent = if (viewModel.selectionMode) {
                                                { SelectionIcon(isSelected = item.name in selectedNames) }
                                            } else null,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // 删除/操作结果消息显示
                    val snackbarHostState = remember { SnackbarHostState() }
                    // Keyed on the message: showSnackbar suspends until the snackbar is dismissed
                    // or times out, and only then is the message cleared. A new message restarts
                    // the effect and cancels the one still showing, while a null message does
                    // nothing.
                    LaunchedEffect(viewModel.iconMessage) {
                        viewModel.iconMessage?.let {
                            snackbarHostState.showSnackbar(
                                it,
                                duration = SnackbarDuration.Short,
                            )
                            viewModel.clearIconMessage()
                        }
                    }
                    // Aligned to the bottom centre and offset by the scaffold's inner padding.
                    SnackbarHost(
                        snackbarHostState,
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .padding(innerPadding),
                    )

                    // The sheet's visibility is read from viewModel.showActionSheet, and
                    // dismissing it writes false to the caller's action-sheet flag; Done and
                    // Cancel both clear the selection.
                    BottomSheetItemActions(
                        showActionSheet = viewModel.showActionSheet,
                        actionSheetItems = viewModel.actionSheetItems,
                        selectionMode = viewModel.selectionMode,
                        onDismiss = { showActionSheetDelegate.value = false },
                        onAction = { item, id -> viewModel.handleAction(item, id) },
                        onSelectAll = viewModel::toggleSelectAll,
                        allSelected = viewModel.allSelected,
                        onCancelSelection = viewModel::clearSelection,
                        onDone = viewModel::clearSelection,
                    )
                }
                // These overlays sit outside the scaffold but inside the Ready branch, so they
                // exist only while the state is Ready; their visibility flags are the ones the
                // multi-select bar sets.
                MultiSelectShareDialog(
                    visible = showShareDelegate.value,
                    viewModel = viewModel,
                    onDismiss = { showShareDelegate.value = false },
                )
                MultiSelectMoveSheet(
                    visible = showMoveDelegate.value,
                    viewModel = viewModel,
                    onDismiss = { showMoveDelegate.value = false },
                )
                // Confirming hides the dialog first and then deletes the selection; the count
                // shown comes from viewModel.selected.
                MultiSelectDeleteConfirm(
                    visible = showDeleteConfirmDelegate.value,
                    selectedCount = viewModel.selected.size,
                    onConfirm = { showDeleteConfirmDelegate.value = false; viewModel.deleteSelected() },
                    onDismiss = { showDeleteConfirmDelegate.value = false },
                )
            }
        }
    }
}
