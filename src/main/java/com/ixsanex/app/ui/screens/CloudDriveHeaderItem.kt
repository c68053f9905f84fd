/*
 * Draws the header item above the Quark drive's file list inside a LazyColumn.
 * viewModel.multiSelectMode decides which title row is shown. In multi-select it shows the
 * selection count with select-all; otherwise it shows back, the item count, the search toggle and
 * the "+" menu. Search visibility, the query, the create-folder flag and the per-directory scroll
 * positions all come in from the caller. The header only flips those values, and the caller
 * reacts, for example by showing the folder dialog or filtering displayFiles. The breadcrumb and
 * the animated search field appear only outside multi-select. The search flag itself is kept while
 * selecting, so the field comes back afterwards.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.spatialDefault
import com.ixsanex.app.ui.theme.spatialFast
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

// ── CloudDrive Header（含面包屑 + 带展开收起的搜索）────────────────────────

internal class CloudDriveHeaderItem(val viewModel: QuarkCloudViewModel, val state: QuarkCloudUiState.Loaded, val currentDirKey: String, val listState: LazyListState, val displayFiles: List<ShareFile>, val onExit: () -> Unit, val showSearchState: MutableState<Boolean>, val searchQueryState: MutableState<String>, val showCreateFolderState: MutableState<Boolean>, val scrollPositions: SnapshotStateMap<String, Int>) {

    /**
     * Header item for the drive list. The dialog, search and query flags belong to the caller;
     * this item only reads and writes them.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The bottom padding separates the header from the first file row.
        Column(Modifier.padding(bottom = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Multi-select replaces the whole title row, back button included. The close
                // button, which calls exitMultiSelect, is then the way out of selection.
                if (viewModel.multiSelectMode) {
                    IconButton(onClick = { viewModel.exitMultiSelect() }) {
                        Icon(Icons.Outlined.Close, contentDescription = "退出多选")
                    }
                    Column(Modifier.weight(1f)) {
                        // The count comes from viewModel.selected, not from displayFiles.
                        Text("已选 ${viewModel.selected.size} 项", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                        // "All selected": every shown (possibly filtered) file is selected, and
                        // there is at least one.
                        Text(
                            if (viewModel.allSelected(displayFiles)) "已全选" else "点击选择更多文件",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Select-all acts on displayFiles, so with an active search it covers only the
                    // matching files.
                    TextButton(onClick = { viewModel.toggleSelectAll(displayFiles) }) {
                        // SelectAllLabel returns a content block. It is invoked here with the
                        // button's RowScope as receiver.
                        SelectAllLabel(viewModel, displayFiles)(this)
                    }
                } else {
                    // Back leaves the drive through onExit rather than going up one directory.
                    // Moving up levels goes through the breadcrumb.
                    IconButton(onClick = onExit) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
                    }
                    Column(Modifier.weight(1f)) {
                        // A single line with an ellipsis keeps the title from pushing the search
                        // and "+" buttons out of the row.
                        Text("夸克网盘", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // A whitespace-only query counts as blank and shows the plain total.
                        // Otherwise it shows matches over total, e.g. "匹配 3 / 20 项".
                        Text(
                            if (searchQueryState.value.isBlank()) "共 ${state.files.size} 项" else "匹配 ${displayFiles.size} / ${state.files.size} 项",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // 搜索按钮切换 + 旋转动效
                    IconButton(onClick = { showSearchState.value = !showSearchState.value }) {
                        // Rotation runs 0→180° when opening and back when closing, while the icon
                        // swaps between Search and Close.
                        val angle by animateFloatAsState(
                            targetValue = if (showSearchState.value) 180f else 0f,
                            animationSpec = spatialDefault(),
                            label = "search_icon_rot",
                        )
                        // The rotation is applied in graphicsLayer, so it changes only drawing and
                        // not layout, and the spinning icon never shifts its neighbours.
                        Icon(
                            imageVector = if (showSearchState.value) Icons.Outlined.Close else Icons.Outlined.Search,
                            contentDescription = if (showSearchState.value) "关闭搜索" else "搜索",
                            modifier = Modifier.graphicsLayer { rotationZ = angle },
                        )
                    }
                    // 加号下拉菜单
                    CloudAddMenu(
                        { showCreateFolderState.value = true },
                    )
                }
            }
            // The breadcrumb is hidden in multi-select, so directory levels can only be changed
            // outside it.
            if (!viewModel.multiSelectMode) {
                // The current first visible index is stored under currentDirKey before
                // navigateToLevel changes the directory. Reversing the two steps would file the
                // position under the wrong key.
                CrumbBar("夸克网盘", state.pathNames, { level ->
                    scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                    // The view model changes directory. The header recomposes from the new state's
                    // pathNames.
                    viewModel.navigateToLevel(level)
                })
            }
            // 搜索框：展开收起动画
            AnimatedVisibility(
                visible = showSearchState.value && !viewModel.multiSelectMode,
                enter = expandVertically(animationSpec = spatialDefault())
                    + fadeIn(animationSpec = effectsDefault()),
                exit = shrinkVertically(animationSpec = spatialFast())
                    + fadeOut(animationSpec = effectsFast()),
            ) {
                // Every keystroke updates the shared query. The caller derives displayFiles from
                // it.
                SearchField(searchQueryState)(this)
            }
        }
    }
}
