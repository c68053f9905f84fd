/*
 * Renders the body of the 139 cloud browsing screen by switching on the UI state. Unbound and
 * error states show a login gate, an empty folder shows a centred notice with its path, and a
 * content state shows a lazy file list under a pinned breadcrumb header. Breadcrumb chips, row
 * taps and the per-row menu all route back into the view model, so navigation and selection live
 * there rather than in this composable. The list state and the action-sheet flag come from the
 * caller, which keeps scroll position and sheet visibility outside this body and lets the fast
 * scroller share the list's position.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.C139CloudUiState
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
private fun C139CloudScreenBody(
    state: C139CloudUiState,
    onExit: () -> Unit,
    viewModel: C139CloudViewModel,
    listState: LazyListState,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheet: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    showMove: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>
) {
    // Only a change of kind cross-fades; a new value of the same kind redraws in place, so the one
    // list state never serves two lists at once. Branches read targetState so the outgoing screen
    // keeps drawing its own data while it fades.
    AnimatedContent(
        targetState = state,
        transitionSpec = {
            fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast())
        },
        contentKey = { it::class },
        label = "c139CloudState"
    ) { targetState ->
        when (targetState) {
            is C139CloudUiState.UnboundState, is C139CloudUiState.Error -> {
                // UnboundState and Error share one gate, with refreshing fixed to false, so an
                // error looks the same as never having connected; its login button only calls
                // onExit and leaves any sign-in flow to the caller.
                ShareLoginGate(
                    refreshing = false,
                    providerLabel = "移动云盘 (139yun)",
                    title = "连接移动云盘",
                    loginLabel = "登录移动云盘账号",
                    loginIcon = Icons.Filled.Cloud,
                    onLogin = onExit
                )
            }

            is C139CloudUiState.EmptyState -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("当前目录为空", style = MaterialTheme.typography.titleMedium)
                        // A blank path such as "" or "  " is shown as "/", so the root folder
                        // never displays as an empty line.
                        Text(
                            targetState.path.ifBlank { "/" },
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            is C139CloudUiState.ContentState -> {
                val items = targetState.items
                Box(modifier = Modifier.fillMaxSize()) {
                    // The list scrolls with the caller's listState, which is also handed to
                    // ShareFastScroller below, so dragging either one moves the same position.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The header has a fixed key and stays pinned at the top while file rows
                        // scroll beneath it, keeping the current path visible at any depth.
                        stickyHeader(key = "path") {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                border = BorderStroke(
                                    width = 1.dp,
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                                )
                            ) {
                                // The chip row is also horizontally scrollable, so a long path can
                                // be reached sideways inside the card.
                                FlowRow(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState())
                                        .padding(horizontal = 12.dp, vertical = 10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // Splitting on "/" and dropping blank pieces removes the empty
                                    // parts left by leading, trailing or doubled slashes, for
                                    // example "/a//b/" gives ["a", "b"].
                                    val segments = targetState.path.split("/").filter {
                                        it.isNotBlank()
                                    }
                                    // Each chip navigates to the path prefix that ends at itself,
                                    // for example with ["a", "b", "c"] tapping index 1 joins the
                                    // first two segments into "/a/b"; only the last chip, the
                                    // current folder, gets the open-folder icon.
                                    segments.forEachIndexed { index, segment ->
                                        AssistChip(
                                            onClick = {
                                                val target = "/" + segments.subList(0, index + 1).joinToString("/")
                                                viewModel.navigateToFolder(target)
                                            },
                                            label = { Text(segment) },
                                            leadingIcon = {
                                                if (index == segments.lastIndex) Icon(Icons.Filled.FolderOpen, null, Modifier.size(18.dp))
                                            }
                                        )
                                    }
                                    // At the root there are no segments, so a single home chip
                                    // takes their place and navigates to "/".
                                    if (segments.isEmpty()) {
                                        AssistChip(
                                            onClick = { viewModel.navigateToFolder("/") },
                                            label = { Text("/") },
                                            leadingIcon = { Icon(Icons.Filled.Home, null, Modifier.size(18.dp)) }
                                        )
                                    }
                                }
                            }
                        }
                        // Rows are keyed by item.path, so paths must be unique within one listing
                        // because LazyColumn rejects duplicate keys. The more button records the
                        // item with selectAction before setting showActionSheet, so the sheet
                        // opens with its selection already in place.
                        itemsIndexed(items, key = { _, item -> item.path }) { index, item ->
                            ShareFileRow(
                                item,
                                onClick = { toShareFileItem(item, viewModel) },
                                onMoreClick = {
                                    viewModel.selectAction(item)
                                    showActionSheet.value = true
                                }
                            )
                        }
                    }
                    // Placed after the list in the same Box, the scroller is drawn over the list
                    // at the centre of its end edge, inset 56dp from the top and 24dp from the
                    // bottom.
                    ShareFastScroller(
                        listState = listState,
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp, top = 56.dp, bottom = 24.dp)
                    )
                }
            }
        }
    }
}
