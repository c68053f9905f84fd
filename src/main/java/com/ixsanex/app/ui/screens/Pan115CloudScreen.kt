/*
 * Renders a cloud-drive browser screen that observes the view model's `uiState` flow and keeps its
 * own local UI state: search text, which sheet or dialog is open, the batch step and a selection
 * map. The loaded file list is filtered by the search text and passed, with the other state and
 * the setters for it, to `Pan115CloudContent`. Overlays are chosen from these local flags together
 * with nullable view-model properties such as `downloadLink`, `actionFile`, `shareResult` and
 * `isOperating`. Callbacks reset the flags and call view-model actions. The move step embedded in
 * the sheets browses a separate `moveUiState` to pick a target directory id.
 */
package com.ixsanex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.network.model.ShareExpire
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.resolve.DownloadLinkDialog
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.Pan115CloudUiState
import com.ixsanex.app.ui.viewmodel.Pan115CloudViewModel

/**
 * 115 网盘主屏：浏览、下载、分享与管理云端文件。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Pan115CloudScreen(
    viewModel: Pan115CloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsState()

    // Back is resolved in priority order: leave multi-select first, then go up one folder while
    // `pathNames` is non-empty, and only call `onExit` at the root or when the state is not
    // `Loaded`. For example, inside a/b with nothing selected, back calls `viewModel.back()`.
    val onBack: () -> Unit = {
        when {
            viewModel.multiSelectMode -> viewModel.exitMultiSelect()
            (uiState as? Pan115CloudUiState.Loaded)?.pathNames?.isNotEmpty() == true -> viewModel.back()
            else -> onExit()
        }
    }
    // Registered unconditionally, so every system back press goes through `onBack` instead of
    // popping the screen directly.
    BackHandler(onBack = onBack)

    val listState = rememberLazyListState()
    // Search text and search-bar visibility use `rememberSaveable`, so they survive configuration
    // changes, while the sheet flags below use plain `remember` and reset.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var showSearchBar by rememberSaveable { mutableStateOf(false) }
    // A Compose state map so writes to it trigger recomposition. This screen only creates it and
    // hands it to the content.
    val shareSelected = remember { mutableStateMapOf<String, Boolean>() }

    // Keyed on the loaded file list and the query, so filtering reruns only when either one
    // changes.
    val filteredFiles = remember(
        (uiState as? Pan115CloudUiState.Loaded)?.files,
        searchQuery,
    ) {
        // The query is trimmed and matched as a case-insensitive substring of `fname`. For
        // example, " Doc " keeps "mydocs.pdf". A blank query returns the whole list, and any
        // non-`Loaded` state gives an empty list.
        val query = searchQuery.trim()
        val allFiles = (uiState as? Pan115CloudUiState.Loaded)?.files ?: emptyList()
        if (query.isEmpty()) allFiles else allFiles.filter { it.fname.contains(query, ignoreCase = true) }
    }
    // Joins folder names with "/", so ["a","b"] becomes "a/b". At the root, or when not `Loaded`,
    // the result is the empty string.
    val breadcrumbText = remember((uiState as? Pan115CloudUiState.Loaded)?.pathNames) {
        (uiState as? Pan115CloudUiState.Loaded)?.pathNames?.joinToString("/") ?: ""
    }

    var showFileActions by remember { mutableStateOf(false) }
    var showBatchActions by remember { mutableStateOf(false) }
    var batchStep by remember { mutableStateOf(BatchStep.MENU) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showCreateFolder by remember { mutableStateOf(false) }

    // Restarts whenever `cloudMessage` changes. The message is shown and then consumed, so the
    // same value is not shown again by a later recomposition.
    LaunchedEffect(viewModel.cloudMessage) {
        viewModel.cloudMessage?.let {
            SnackbarController.show(it)
            viewModel.consumeMessage()
        }
    }

    // The counter is read into a local so the effect key changes on every increment. Inside, the
    // property is re-read, so a value of zero or less does nothing.
    val downloadTriggered = viewModel.downloadTriggered
    LaunchedEffect(downloadTriggered) {
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }

    // The download-link dialog is shown for as long as `downloadLink` is non-null. Both buttons
    // only call the view model, which owns clearing it.
    viewModel.downloadLink?.let { link ->
        DownloadLinkDialog(
            link = link,
            onStartSystemDownload = { viewModel.startDownload() },
            onDismiss = { viewModel.dismissDownloadDialog() },
        )
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Pan115CloudContent(
            uiState = uiState,
            onEnterCloud = onExit,
            viewModel = viewModel,
            listState = listState,
            shareSelected = shareSelected,
            scrollBehavior = scrollBehavior,
            filteredFiles = filteredFiles,
            searchQuery = searchQuery,
            showSearchBar = showSearchBar,
            onSearchQueryChange = { searchQuery = it },
            onShowSearchBarChange = { showSearchBar = it },
            breadcrumbText = breadcrumbText,
            onShowCreateFolder = { showCreateFolder = true },
            onFileLongPress = { showFileActions = true },
            batchStep = batchStep,
            onBatchStepChange = { batchStep = it },
            showBatchActions = showBatchActions,
            onShowBatchActionsChange = { showBatchActions = it },
            showDeleteConfirm = showDeleteConfirm,
            onShowDeleteConfirmChange = { showDeleteConfirm = it },
        )
    }

    val actionFile = viewModel.actionFile
    // `deleteTitle` is non-null only while a delete confirmation is requested. In multi-select
    // mode it counts the selection; otherwise it quotes the action file's name, and it stays null
    // when there is no action file.
    val deleteTitle = if (showDeleteConfirm) {
        if (viewModel.multiSelectMode) "选中的 ${viewModel.selected.size} 项"
        else actionFile?.let { "「${it.fname}」" }
    } else null

    // Confirmation takes precedence over the single-file sheet through the else-if, so the action
    // sheet is hidden while `showDeleteConfirm` is true even if `showFileActions` is still set.
    if (deleteTitle != null) {
        ConfirmDeleteSheet(
            title = deleteTitle,
            isWorking = viewModel.isOperating,
            onCancel = {
                showDeleteConfirm = false
                viewModel.dismissActions()
            },
            onConfirm = {
                showDeleteConfirm = false
                if (viewModel.multiSelectMode) viewModel.deleteSelected()
                else viewModel.deleteFile()
            },
        )
    } else if (showFileActions && actionFile != null) {
        // The share callback ignores its first two arguments and forwards only the expiry choice,
        // matching the `SERVER_GENERATED` passcode mode. The move destination picker is injected
        // through `extraActions`.
        FileActionSheet(
            file = actionFile,
            isWorking = viewModel.isOperating,
            onDownload = { viewModel.downloadFile() },
            onDownloadFolder = { viewModel.downloadFolder() },
            onShare = { _, _, ex -> viewModel.shareFile(ex) },
            onRename = { viewModel.renameFile(it) },
            onDelete = { viewModel.deleteFile() },
            onDismiss = { showFileActions = false; viewModel.dismissActions() },
            passcodeMode = PasscodeMode.SERVER_GENERATED,
            expireOptions = ShareExpire.PAN115_OPTIONS,
            extraActions = { onBack, onDone ->
                Pan115MoveStep(
                    fileName = viewModel.actionFile?.fname ?: "",
                    viewModel = viewModel,
                    onBack = onBack,
                    onDone = onDone,
                )
            },
        )
    }

    // Batch delete does not delete directly: it closes this sheet and raises `showDeleteConfirm`.
    // Because multi-select is still active, the confirmation then shows the selected count and
    // calls `deleteSelected`.
    if (showBatchActions) {
        BatchActionSheet(
            count = viewModel.selected.size,
            isWorking = viewModel.isOperating,
            onDownload = { viewModel.downloadSelected() },
            onShare = { _, _, ex -> viewModel.shareSelected(ex) },
            onDelete = { showBatchActions = false; showDeleteConfirm = true },
            onDismiss = { showBatchActions = false },
            initialStep = batchStep,
            passcodeMode = PasscodeMode.SERVER_GENERATED,
            expireOptions = ShareExpire.PAN115_OPTIONS,
            extraActions = { onBack, onDone ->
                Pan115MoveStep(
                    fileName = "已选 ${viewModel.selected.size} 项",
                    viewModel = viewModel,
                    onBack = onBack,
                    onDone = onDone,
                )
            },
        )
    }

    // The dialog flag is cleared before `createFolder` runs, so the dialog closes even while the
    // view model is still working.
    if (showCreateFolder) {
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name -> showCreateFolder = false; viewModel.createFolder(name) },
        )
    }

    // The share result dialog is driven entirely by `shareResult` being non-null.
    viewModel.shareResult?.let { share ->
        ShareResultDialog(
            result = share,
            onDismiss = { viewModel.dismissShareResult() },
        )
    }

    // 进度 overlay
    if (viewModel.isOperating) {
        // A blocking dialog shown while `isOperating` is true. The empty `onDismissRequest`
        // ignores back presses and outside taps, so only the cancel button, via `cancelDownload`,
        // reacts.
        AlertDialog(
            onDismissRequest = { /* 操作中不可关闭 */ },
            confirmButton = {},
            title = { Text("正在下载…", style = MaterialTheme.typography.titleMedium) },
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    // Shows `folderProgress` when the view model provides it, otherwise a generic
                    // wait message.
                    Text(
                        text = viewModel.folderProgress ?: "正在处理，请稍候…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDownload() }) { Text("取消") }
            },
        )
    }
}

/**
 * 移动内联步骤（嵌入 sheet 内）。
 */
@Composable
private fun Pan115MoveStep(
    fileName: String,
    viewModel: Pan115CloudViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // The move picker reads `moveUiState`, a separate state from the main list, so browsing
    // targets does not change the folder shown behind the sheet.
    val moveState by viewModel.moveUiState.collectAsState()

    // 第一次进入时加载根目录
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepHeader(title = "移动到", fileName = fileName, onBack = onBack)
        Spacer(Modifier.height(8.dp))

        // The breadcrumb gets an empty path unless the move state is `Loaded`. Tapping a level
        // forwards it to `moveNavigateToLevel`.
        CrumbBar(
            rootLabel = "根目录",
            pathNames = (moveState as? Pan115CloudUiState.Loaded)?.pathNames ?: emptyList(),
            onLevel = { viewModel.moveNavigateToLevel(it) },
        )
        Spacer(Modifier.height(8.dp))

        val pathNames = (moveState as? Pan115CloudUiState.Loaded)?.pathNames
        // The parent row appears only below the root, when `pathNames` has at least one entry.
        if (!pathNames.isNullOrEmpty()) {
            BackToParentItem(onClick = { viewModel.moveBack() })
            Spacer(Modifier.height(4.dp))
        }

        // Keyed on the whole state object, so any new state value from the view model cross-fades,
        // including reloads of the same folder.
        AnimatedContent(
            targetState = moveState,
            transitionSpec = {
                fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast())
            },
            label = "pan115MoveState",
        ) { state ->
            when (state) {
                is Pan115CloudUiState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(180.dp),
                        contentAlignment = Alignment.Center,
                    ) { IxsaNexLoading() }
                }
                is Pan115CloudUiState.Error -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(140.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                is Pan115CloudUiState.Loaded -> {
                    // Only directories are listed as targets. When there are none, the hint
                    // explains that the current folder can still be chosen with the button below.
                    val folders = state.files.filter { it.isdir }
                    if (folders.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(90.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "当前目录没有子文件夹，可直接移动到此处",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
                            verticalArrangement = Arrangement.spacedBy(listGroupGap),
                        ) {
                            // Items are keyed by `fid`, so rows keep their identity across
                            // reloads. A directory with duplicate `fid` values would violate
                            // `LazyColumn`'s unique-key rule.
                            itemsIndexed(folders, key = { _, d -> d.fid }) { _, folder ->
                                MoveFolderItem(
                                    name = folder.fname,
                                    onClick = { viewModel.moveNavigateInto(folder.fid) },
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The label is the last path segment, or the root label at the root or in any non-`Loaded`
        // state.
        val dirName = when (val s = moveState) {
            is Pan115CloudUiState.Loaded -> s.pathNames.lastOrNull() ?: "根目录"
            else -> "根目录"
        }
        // When the move state is not `Loaded`, the button passes "0" as `dirId` while the label
        // reads 根目录. `onDone` runs right after the move call is issued, without waiting for its
        // result.
        Button(
            onClick = {
                val dirId = (moveState as? Pan115CloudUiState.Loaded)?.dirId ?: "0"
                if (viewModel.multiSelectMode) viewModel.moveSelected(dirId)
                else viewModel.moveFile(dirId)
                onDone()
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            Icon(Icons.Outlined.DriveFileMove, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("移动到此处（$dirName）")
        }
    }
}
