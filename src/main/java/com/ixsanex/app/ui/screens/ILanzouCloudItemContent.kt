/*
 * Renders the header item of a custom lazy list for a cloud file browser: a toolbar, a breadcrumb
 * bar and an animated search bar. The toolbar has two modes chosen by viewModel.multiSelectMode,
 * either selection controls or back, title, search toggle and add menu. Visibility and text are
 * shared with the hosting screen through the MutableState holders and the scrollPositions map
 * passed in, so both sides read and write the same values. Outside multi-select mode the state
 * must be ILanzouCloudUiState.Loaded, because the toolbar subtitle and the breadcrumbs cast it
 * directly.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.ixsanex.app.ui.viewmodel.ILanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.ILanzouCloudViewModel

/** 蓝奏自定义列表的头部 Item：工具栏 + 面包屑 + 搜索栏 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal class ILanzouCloudItemContent(
    private val viewModel: ILanzouCloudViewModel,
    private val state: ILanzouCloudUiState,
    private val currentDirKey: String,
    /** 自定义列表的 LazyListState */
    private val listState: LazyListState,
    private val displayFiles: List<ShareFile>,
    private val onExit: () -> Unit,
    private val showSearch: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val showCreateFolder: androidx.compose.runtime.MutableState<Boolean>,
    /** 滚动位置表 */
    private val scrollPositions: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Int>
) {

    /**
     * As an operator the header can be called like a function, as header(scope), from inside a
     * lazy list item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(bottom = 8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In multi-select mode the back, title, search and add controls are replaced by a
                // close button, a selection count and a select-all toggle.
                if (viewModel.multiSelectMode) {
                    IconButton(onClick = { viewModel.exitMultiSelect() }) {
                        CloseIcon()
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "已选 ${viewModel.selected.size} 项",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium
                        )
                        // The selection count is compared with the filtered displayFiles, not the
                        // whole folder. For example, 3 selected out of 3 search matches gives the
                        // all-selected text even if the folder holds 20 files.
                        Text(
                            if (viewModel.selected.size == displayFiles.size) "已全选" else "点击选择更多文件",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The select-all toggle also receives the filtered list, so it acts only on
                    // the currently visible files.
                    TextButton(onClick = { viewModel.toggleSelectAll(displayFiles) }) {
                        SelectAllLabel(viewModel, displayFiles)
                    }
                } else {
                    IconButton(onClick = onExit) {
                        BackIcon()
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "蓝奏云优享版",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // A blank query shows the total count. Otherwise it shows matches over the
                        // total, so 4 matches out of 20 files gives "匹配 4 / 20 项".
                        Text(
                            if (searchQuery.value.isBlank()) "共 ${(state as ILanzouCloudUiState.Loaded).files.size} 项" else "匹配 ${displayFiles.size} / ${(state as ILanzouCloudUiState.Loaded).files.size} 项",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // This flips the shared flag that the AnimatedVisibility below reads.
                    IconButton(onClick = { showSearch.value = !showSearch.value }) {
                        ToggleSearchIcon(showSearch)
                    }
                    // The add menu only raises showCreateFolder; whatever reads that state reacts
                    // to it.
                    CloudAddMenu(
                        { showCreateFolder.value = true }
                    )
                }
            }

            if (!viewModel.multiSelectMode) {
                // The scroll index is saved under currentDirKey before navigateToLevel runs, while
                // listState still reflects the folder being left.
                CrumbBar(
                    title = "蓝奏云优享版",
                    pathNames = (state as ILanzouCloudUiState.Loaded).pathNames,
                    onNavigate = { level ->
                        scrollPositions[currentDirKey] = listState.firstVisibleItemIndex
                        viewModel.navigateToLevel(level)
                    }
                )
            }

            // The search bar shows only when search is toggled on and multi-select is off. It
            // appears with the default specs and hides with the faster ones.
            AnimatedVisibility(
                visible = showSearch.value && !viewModel.multiSelectMode,
                enter = expandVertically(spatialDefault()) + fadeIn(effectsDefault()),
                exit = shrinkVertically(spatialFast()) + fadeOut(effectsFast())
            ) {
                // The search bar edits the same searchQuery holder whose blank check drives the
                // subtitle text above.
                SearchBar(searchQuery)
            }
        }
    }
}
