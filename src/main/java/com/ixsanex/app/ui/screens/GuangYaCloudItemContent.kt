/*
 * Draws the header item of a lazy file list for a cloud drive. It shows a title row, a breadcrumb
 * bar and a search bar that slides open and closed. The row has two layouts chosen by
 * viewModel.multiSelectMode: a selection bar with a count and select-all, or a title with item
 * counts plus search and create buttons. Dialogs and search state are shared with the caller
 * through the MutableState fields, and scrollPositions records list offsets per directory. uiState
 * is cast to GuangYaCloudUiState.Loaded in several places, so it must be Loaded whenever this
 * renders; any other state throws ClassCastException.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.GuangYaCloudUiState
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

/** 列表头部 item 内容 — 含标题行、面包屑和搜索栏 */
internal class GuangYaCloudItemContent(
    private val viewModel: GuangYaCloudViewModel,
    private val uiState: GuangYaCloudUiState,
    private val currentDirKey: String,
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val showSearch: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val showCreateFolder: MutableState<Boolean>,
    private val scrollPositions: SnapshotStateMap<String, Int>,
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item
     * block with this instance in scope. It re-reads viewModel and the shared states on each
     * recomposition.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(modifier = Modifier.padding(bottom = 8.dp)) {
            // ── 标题行：多选模式显示操作栏，正常模式显示标题、搜索和新建菜单 ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (viewModel.multiSelectMode) {
                    // In selection mode the close button only leaves multi-select mode, not the
                    // screen.
                    IconButton(onClick = { viewModel.exitMultiSelect() }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                    Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                        Text(
                            "已选 ${viewModel.selected.size} 项",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Only the counts are compared. With 5 files displayed and 5 selected, the
                        // label reads as all selected.
                        Text(
                            if (viewModel.selected.size == displayFiles.size) "已全选" else "点击选择更多文件",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Select-all gets displayFiles, the filtered list, so it acts on the files
                    // currently shown rather than every loaded file.
                    TextButton(onClick = { viewModel.toggleSelectAll(displayFiles) }) {
                        SelectAllLabel(viewModel, displayFiles)
                    }
                } else {
                    // Outside selection mode the same close icon calls onExit instead.
                    IconButton(onClick = onExit) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                    Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                        Text(
                            "光鸭云盘",
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // A blank or whitespace-only query shows the total loaded count. Otherwise
                        // it shows matches against the total: a query hitting 3 of 12 files reads
                        // 匹配 3 / 12 项.
                        Text(
                            if (searchQuery.value.isBlank()) "共 ${(uiState as GuangYaCloudUiState.Loaded).files.size} 项"
                            else "匹配 ${displayFiles.size} / ${(uiState as GuangYaCloudUiState.Loaded).files.size} 项",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Flipping the shared showSearch flag drives the AnimatedVisibility below and
                    // any other reader of that state.
                    IconButton(onClick = { showSearch.value = !showSearch.value }) {
                        SearchToggleIcon(showSearch)
                    }
                    // Only raises showCreateFolder; whatever observes that flag shows the folder
                    // dialog.
                    CloudAddMenu(onCreateFolder = { showCreateFolder.value = true })
                }
            }

            // ── 面包屑（多选模式隐藏） ──
            if (!viewModel.multiSelectMode) {
                // The bar is only shown outside multi-select mode.
                CrumbBar("光鸭云盘", (uiState as GuangYaCloudUiState.Loaded).pathNames, {
                    // Saves the first visible index under the directory being left, before
                    // navigateToLevel changes the listing. Saving afterwards would record the
                    // position of the new directory's list instead.
                    scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                    viewModel.navigateToLevel(it)
                })
            }

            // ── 搜索栏 ──
            AnimatedVisibility(
                visible = showSearch.value && !viewModel.multiSelectMode,
                enter = expandVertically(spatialDefault()) + fadeIn(effectsDefault()),
                exit = shrinkVertically(spatialFast()) + fadeOut(effectsFast()),
            ) {
                // Bound to the same searchQuery that decides the subtitle text. Multi-select mode
                // hides the bar without clearing showSearch, so the bar comes back when selection
                // ends.
                SearchBarContent(searchQuery = searchQuery)
            }
        }
    }
}
