/*
 * Shows the file list of a loaded cloud folder and sends each row's taps to the view model or to
 * the action-sheet flag. C139CloudListContent sets up padding, nested scrolling and the list, then
 * passes item building to lazyListContent. That function emits a back item, an optional
 * up-one-level row, an empty placeholder and one keyed row per file. Row handlers read
 * viewModel.multiSelectMode when they run, so the same row opens, selects or toggles depending on
 * the current mode.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.viewmodel.C139CloudUiState
import com.ixsanex.app.ui.viewmodel.C139CloudViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BoxScope.C139CloudListContent(
    scrollBehavior: TopAppBarScrollBehavior,
    viewModel: C139CloudViewModel,
    listState: LazyListState,
    state: C139CloudUiState,
    onExit: () -> Unit,
    showActionSheet: MutableState<Boolean>,
) {
    // Passing the top bar's nested scroll connection lets list scrolling collapse and expand the
    // app bar.
    val modifier =
        Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection)
    // Extra bottom padding leaves room for the multi-select bar.
    val contentPadding =
        PaddingValues(
            16.dp, 16.dp, 16.dp,
            if (viewModel.multiSelectMode) 96.dp else 16.dp,
        )
    // The builder lambda is kept across recompositions until the view model, state or exit
    // callback changes.
    val content: LazyListScope.() -> Unit =
        remember(viewModel, state, onExit) {
            { lazyListContent(state, viewModel, onExit, showActionSheet) }
        }
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

private fun LazyListScope.lazyListContent(
    state: C139CloudUiState,
    viewModel: C139CloudViewModel,
    onExit: () -> Unit,
    showActionSheet: MutableState<Boolean>,
) {
    item { C139HeaderItemContent(viewModel, state, onExit) }
    // The caller must pass only a Loaded state, because any other subtype makes this cast throw.
    val loaded = state as C139CloudUiState.Loaded
    // An empty pathNames means the root folder, so no up-one-level row is shown there.
    if (loaded.pathNames.isNotEmpty())
        item {
            val onBack = remember(viewModel) { { viewModel.back() } }
            BackToParentItem(onBack)
        }
    if (loaded.files.isEmpty()) item { EmptyItem() }
    // Keying by fid lets animateItem follow rows as they move; LazyColumn rejects duplicate keys,
    // so each fid must be unique within the list.
    items(loaded.files, key = { it.fid }) { file ->
        val modifier = Modifier.animateItem()
        // Folders get a separate action entry, since a click opens them.
        val onMore =
            if (!viewModel.multiSelectMode && file.isdir) {
                remember(viewModel, file) {
                    {
                        viewModel.selectForAction(file)
                        showActionSheet.value = true
                    }
                }
            } else {
                null
            }
        // Long press starts multi-select with the pressed file; in multi-select no long-press
        // handler is set.
        val onLongClick =
            if (!viewModel.multiSelectMode) {
                remember(viewModel, file) { { viewModel.enterMultiSelect(file) } }
            } else {
                null
            }
        val selected = viewModel.selected.contains(file)
        val multiSelectMode = viewModel.multiSelectMode
        // The mode is checked when the click happens, so the remembered handler stays correct
        // after a mode switch: in multi-select a folder click toggles its selection instead of
        // opening it.
        val onClick =
            remember(viewModel, file) {
                {
                    when {
                        viewModel.multiSelectMode -> viewModel.toggleSelected(file)
                        file.isdir -> viewModel.openFolder(file)
                        else -> {
                            viewModel.selectForAction(file)
                            showActionSheet.value = true
                        }
                    }
                }
            }
        ShareFileRow(
            file = file,
            onClick = onClick,
            onMoreClick = onMore,
            onLongClick = onLongClick,
            selected = selected,
            multiSelectMode = multiSelectMode,
            modifier = modifier,
        )
    }
}

/**
 * List header: leave the drive (or, in multi-select, the selection with select-all), the create
 * menu, and the breadcrumb. The caller passes a Loaded state.
 */
@Composable
private fun C139HeaderItemContent(viewModel: C139CloudViewModel, state: C139CloudUiState, onExit: () -> Unit) {
    val files = (state as C139CloudUiState.Loaded).files
    val showCreateFolder = remember { mutableStateOf(false) }
    Column(Modifier.padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (viewModel.multiSelectMode) {
                IconButton(onClick = { viewModel.exitMultiSelect() }) { Icon(Icons.Outlined.Close, "退出多选") }
                Text("已选 ${viewModel.selected.size} 项", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { viewModel.toggleSelectAll(files) }) {
                    Text(if (viewModel.selected.size == files.size) "取消全选" else "全选")
                }
            } else {
                IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
                Column(Modifier.weight(1f)) {
                    Text("移动云盘", style = MaterialTheme.typography.titleMedium)
                    Text("共 ${files.size} 项", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                }
                CloudAddMenu { showCreateFolder.value = true }
            }
        }
        if (!viewModel.multiSelectMode) CrumbBar("移动云盘", state.pathNames) { viewModel.navigateToLevel(it) }
    }
    if (showCreateFolder.value) {
        CreateFolderDialog(
            onDismiss = { showCreateFolder.value = false },
            onConfirm = { showCreateFolder.value = false; viewModel.createFolder(it) },
        )
    }
}

/** 空目录的提示行。 */
@Composable
internal fun EmptyItem() {
    Text(
        "此目录为空",
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}
