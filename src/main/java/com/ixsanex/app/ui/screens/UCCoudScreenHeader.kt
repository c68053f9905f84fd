/*
 * Draws the header of the drive's file list from the view model's multi-select state and the
 * caller's MutableStates. In multi-select mode the row shows a close button, the selected count
 * and a select-all toggle over displayFiles. Otherwise it shows back, the title with item counts,
 * a search toggle, and the add menu that sets showCreateFolder. Below sit the breadcrumb bar,
 * which is hidden during multi-select, and the animated search field. Breadcrumb taps save the
 * list's first visible index under currentDirKey before navigating away.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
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
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.UCCloudUiState
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

/**
 * 列表头：多选时为已选数与全选，否则为返回、标题与项数、搜索开关和"+"菜单；其下为面包屑与可收起的搜索框。
 */
@Composable
internal fun UCCoudScreenHeader(
    viewModel: UCCoudViewModel,
    state: UCCloudUiState.Loaded,
    currentDirKey: String,
    listState: LazyListState,
    displayFiles: List<ShareFile>,
    onExit: () -> Unit,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    showCreateFolder: MutableState<Boolean>,
    scrollPositions: SnapshotStateMap<String, Int>,
) {
    // Bottom padding separates the header from the list beneath it.
    Column(Modifier.padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole top row switches on multiSelectMode, so exiting multi-select restores the
            // normal title row.
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Outlined.Close, contentDescription = "退出多选") }
                // The weight lets the count take the free width and pushes the select-all button
                // to the end.
                Text("已选 ${viewModel.selected.size} 项", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                // Select-all covers the shown files, so with a search only the matches.
                TextButton(onClick = { viewModel.toggleSelectAll(displayFiles) }) { SelectAllLabel(viewModel, displayFiles) }
            } else {
                // onExit leaves the drive screen itself; moving up one directory is done through
                // the breadcrumb instead.
                IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
                Column(Modifier.weight(1f)) {
                    Text("UC 网盘", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                    // With a query, the count compares matches to the full listing. For example,
                    // 12 hits among 40 files reads "匹配 12 / 40 项".
                    Text(
                        if (searchQuery.value.isBlank()) "共 ${state.files.size} 项" else "匹配 ${displayFiles.size} / ${state.files.size} 项",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The same button opens and closes search; its icon and label flip with
                // showSearch.
                IconButton(onClick = { showSearch.value = !showSearch.value }) {
                    Icon(
                        if (showSearch.value) Icons.Outlined.Close else Icons.Outlined.Search,
                        contentDescription = if (showSearch.value) "关闭搜索" else "搜索",
                    )
                }
                // The add menu only raises the flag; the caller decides when to show the
                // create-folder dialog.
                CloudAddMenu { showCreateFolder.value = true }
            }
        }
        // Hidden in multi-select so navigation can't change directory while a selection is held.
        if (!viewModel.multiSelectMode) {
            // The scroll index is stored under the directory being left before navigateToLevel
            // runs, while listState still describes that directory.
            CrumbBar("UC 网盘", state.pathNames) { level ->
                scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                viewModel.navigateToLevel(level)
            }
        }
        // Visible only when search is toggled on and multi-select is off. Entering multi-select
        // hides the field without clearing searchQuery, so the filter on displayFiles stays in
        // force.
        AnimatedVisibility(
            visible = showSearch.value && !viewModel.multiSelectMode,
            enter = expandVertically(spatialDefault()) + fadeIn(effectsDefault()),
            exit = shrinkVertically(spatialFast()) + fadeOut(effectsFast()),
        ) { SearchField(searchQuery)(this) }
    }
}
