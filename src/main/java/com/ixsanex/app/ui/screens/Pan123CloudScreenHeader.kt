/*
 * Builds the header item for the 123云盘 file list, shown inside a lazy list. It reads
 * `vm.multiSelectMode` to choose between two rows: a selection bar with close and select-all
 * actions, or a title bar with a back button and the item count. A breadcrumb bar follows only
 * outside multi-select mode. Every branch casts `state` to `Pan123CloudUiState.Loaded`, so callers
 * must pass a loaded state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.viewmodel.Pan123CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan123CloudViewModel

@Composable
fun LazyItemScope.Pan123CloudScreenHeader(
    state: Pan123CloudUiState,
    vm: Pan123CloudViewModel,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In multi-select mode the back action is replaced by a close button that leaves
            // selection mode, and the title area reports the selection instead of the folder.
            if (vm.multiSelectMode) {
                // Keyed on vm, so the click handler is rebuilt only when vm changes.
                IconButton(
                    onClick = remember(vm) { { vm.exitMultiSelect() } }
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The count comes from the size of `vm.selected`; with three files picked it
                    // reads 已选 3 项.
                    Text(
                        text = "已选 " + vm.selected.size + " 项",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Full selection is judged only by comparing counts: 5 selected out of 5
                    // loaded files shows 已全选, and any other count shows the prompt to pick more.
                    Text(
                        text = if (vm.selected.size == (state as Pan123CloudUiState.Loaded).files.size)
                            "已全选"
                        else
                            "点击选择更多文件",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                TextButton(
                    onClick = remember(vm, state) { { vm.toggleSelectAll((state as Pan123CloudUiState.Loaded).files) } }
                ) {
                    Pan123CloudSelectAllLabel(vm, state)
                }
            } else {
                IconButton(
                    onClick = onBack
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "123云盘",
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Shows the number of entries in the loaded list, such as 共 12 项 for twelve
                    // files.
                    Text(
                        text = "共 " + (state as Pan123CloudUiState.Loaded).files.size + " 项",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // The breadcrumb appears only outside multi-select mode, so path navigation is unavailable
        // while files are selected.
        if (!vm.multiSelectMode) {
            CrumbBar(
                rootLabel = "123云盘",
                pathNames = (state as Pan123CloudUiState.Loaded).pathNames,
                onNavigate = remember(vm) { { vm.navigateToLevel(it) } }
            )
        }
    }
}
