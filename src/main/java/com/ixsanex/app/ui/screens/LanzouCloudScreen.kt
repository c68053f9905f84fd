/*
 * Renders the Lanzou cloud browser, switching between loading, error and loaded content from the
 * view model's state flow and layering sheets and dialogs on top. Local UI flags for search, the
 * file action sheet, the batch sheet, delete confirmation and folder creation live here, while
 * file data, selection, progress and one-shot events live in the view model. One-shot events
 * (messages, download triggers) are consumed by effects so they fire once. The move-target picker
 * keeps its own separate move state, so browsing for a destination leaves the main listing
 * untouched.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.resolve.DownloadLinkDialog
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.viewmodel.LanzouCloudUiState
import com.ixsanex.app.ui.viewmodel.LanzouCloudViewModel

// ── 蓝奏云主屏幕 ──────────────────────────────────────────────────────────────

/**
 * 蓝奏云页面（下载 + 文件管理）。
 */
@Composable
fun LanzouCloudScreen(
    viewModel     : LanzouCloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit        : () -> Unit,
    /** 下载入队后回调 */
    onDownloadStarted: () -> Unit = {},
    modifier      : Modifier = Modifier,
) {
    // Collected once and read by the back handler, the search filter, the path text and the
    // animated content, so all of them react to the same state emission.
    val uiState   by viewModel.uiState.collectAsState()
    // 返回键：多选时退出多选，子目录时返回上级，否则退出页面
    BackHandler {
        // The order matters: multi-select is left first, then the folder level goes up. In Loading
        // or Error states the safe cast yields null, so back exits the page even if the user was
        // inside a subfolder.
        if (viewModel.multiSelectMode) viewModel.exitMultiSelect()
        else if ((uiState as? LanzouCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true) viewModel.back()
        else onExit()
    }
    // One list state is shared by every folder level; the per-path map below is handed down with
    // it to the loaded content.
    val listState = rememberLazyListState()

    // ── 搜索状态 ──────────────────────────────────────────────────────────────
    var searchQuery    by rememberSaveable { mutableStateOf("") }
    // Search text and visibility use rememberSaveable and survive configuration changes, while the
    // sheet and dialog flags below use plain remember and reset to closed.
    var showSearch     by rememberSaveable { mutableStateOf(false) }
    // The map is kept across state transitions but not saved across activity recreation.
    val scrollPositions = remember { mutableStateMapOf<String, Int>() }
    // Recomputed only when the loaded file list or the query changes. For example, the query " abc
    // " becomes "abc" and matches "MyABC.zip" case-insensitively. Any non-Loaded state yields an
    // empty list.
    val filteredFiles  = remember((uiState as? LanzouCloudUiState.Loaded)?.files, searchQuery) {
        val base = when (val s = uiState) {
            is LanzouCloudUiState.Loaded -> s.files
            else                         -> emptyList()
        }
        // Trimming makes a whitespace-only query count as empty, so the full list shows.
        val query = searchQuery.trim()
        if (query.isEmpty()) base
        else base.filter { it.fname.contains(query, ignoreCase = true) }
    }
    // For pathNames ["a", "b"] this gives "a/b"; at the root the list is empty and the text is "".
    val currentPathText = remember((uiState as? LanzouCloudUiState.Loaded)?.pathNames) {
        when (val s = uiState) {
            is LanzouCloudUiState.Loaded -> s.pathNames.joinToString("/")
            else                         -> ""
        }
    }

    // 文件操作 Sheet 状态
    var showActionSheet by remember { mutableStateOf(false) }

    // 多选模式 → 批量操作 Sheet（下载 / 分享 / 移动 / 删除）
    var showBatchSheet by remember { mutableStateOf(false) }
    // Reset to MENU each time the batch sheet is opened from the path bar, so a reopened sheet
    // never resumes mid-move.
    var batchStep by remember { mutableStateOf(BatchStep.MENU) }
    // When set, this takes precedence over the single-file action sheet, because the sheets below
    // form an if/else chain.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // 新建文件夹输入弹窗
    var showCreateFolder by remember { mutableStateOf(false) }

    // 业务消息通过全局 SnackbarController 弹出，显示后即消费
    val cloudMessage = viewModel.cloudMessage
    // Rereads the view model's value, then consumes it so the same message is not shown twice.
    // Consuming changes the key, which relaunches the effect, but a null message is skipped.
    LaunchedEffect(cloudMessage) {
        viewModel.cloudMessage?.let {
            SnackbarController.show(it)
            viewModel.consumeMessage()
        }
    }

    // 下载入队成功后回调
    LaunchedEffect(viewModel.downloadTriggered) {
        // The counter is consumed before the callback runs, and a non-positive value does nothing.
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }

    // 直链下载弹窗
    viewModel.downloadLink?.let { link ->
        DownloadLinkDialog(
            link      = link,
            onConfirm = { viewModel.startDownload() },
            onDismiss = { viewModel.dismissDownloadDialog() },
        )
    }

    // The column stacks the path bar, the optional search bar and the content area. The overlays
    // declared after it are emitted above it.
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 路径 / 多选操作栏
            LanzouPathBar(
                uiState         = uiState,
                viewModel       = viewModel,
                pathText        = currentPathText,
                showSearch      = showSearch,
                onSearchToggle  = { showSearch = !showSearch; if (!showSearch) searchQuery = "" },
                onBatchActions  = { batchStep = BatchStep.MENU; showBatchSheet = true },
                onCancel        = onExit,
            )

            // 搜索输入框（展开时显示）
            LanzouSearchBar(expanded = showSearch, query = searchQuery,
                onQueryChange = { searchQuery = it })

            // 主内容区
            Box(modifier = Modifier.fillMaxSize()) {
                // Keyed on the whole state object, so every new state instance crossfades. The
                // loaded branch uses the outer filteredFiles rather than anything taken from the
                // snapshot.
                AnimatedContent(
                    targetState = uiState,
                    transitionSpec = {
                        fadeIn(animationSpec = effectsDefault()) togetherWith
                                fadeOut(animationSpec = effectsFast())
                    },
                    label = "lanzouState",
                ) { state ->
                    when (state) {
                        is LanzouCloudUiState.Loading -> Box(
                            Modifier.fillMaxSize(), Alignment.Center,
                        ) { IxsaNexLoading() }

                        is LanzouCloudUiState.Error   -> LanzouErrorContent(
                            message = state.message,
                            onRetry = { viewModel.retry() },
                        )

                        is LanzouCloudUiState.Loaded  -> LanzouLoadedContent(
                            viewModel       = viewModel,
                            filteredFiles   = filteredFiles,
                            searchQuery     = searchQuery,
                            listState       = listState,
                            scrollPositions = scrollPositions,
                            scrollBehavior  = scrollBehavior,
                            onLongPress     = { _ -> showActionSheet = true },
                            onShowCreateFolder = { showCreateFolder = true },
                        )
                    }
                }
            }
        }
    }

    // 文件操作 Sheet（下载 / 文件夹 / 分享 / 重命名 / 删除 / 移动）
    if (showDeleteConfirm) {
        // 二次确认：多选走 selected.size，单文件用 actionFile.fname
        val deleteName = if (viewModel.multiSelectMode) "选中的 ${viewModel.selected.size} 项"
        else viewModel.actionFile?.let { "「${it.fname}」" }
        // A single-file delete with no action file gives a null name, and then no sheet is shown.
        if (deleteName != null) {
            ConfirmDeleteSheet(
                name = deleteName,
                isOperating = viewModel.isOperating,
                onCancel = { showDeleteConfirm = false; viewModel.dismissActions() },
                onConfirm = {
                    showDeleteConfirm = false
                    if (viewModel.multiSelectMode) viewModel.deleteSelected() else viewModel.deleteFile()
                },
            )
        }
    } else if (showActionSheet && viewModel.actionFile != null) {
        // The non-null assertion is covered by the null check in the branch condition. The share
        // callback ignores its three arguments and uses the view model's current action file.
        FileActionSheet(
            file             = viewModel.actionFile!!,
            isOperating      = viewModel.isOperating,
            onDownload       = { viewModel.downloadFile() },
            onFolderDownload = { viewModel.downloadFolder() },
            onShare          = { _, _, _ -> viewModel.shareFile() },
            onRename         = { newName -> viewModel.renameFile(newName) },
            onDelete         = { viewModel.deleteFile() },
            onDismiss        = { showActionSheet = false; viewModel.dismissActions() },
            // 移动目标选择步骤
            moveStepContent  = { onBack, onDone ->
                LanzouMoveStep(
                    title = viewModel.actionFile?.fname ?: "",
                    viewModel = viewModel, onBack = onBack, onDone = onDone,
                )
            },
        )
    }

    // 多选批量 Sheet
    if (showBatchSheet) {
        // Clipboard import is turned off by passing null. Delete closes this sheet and raises the
        // confirmation, which then calls deleteSelected because multi-select mode is still active.
        BatchActionSheet(
            selectedCount         = viewModel.selected.size,
            isOperating           = viewModel.isOperating,
            onDownloadSelected    = { viewModel.downloadSelected() },
            onExportTxtSelected   = { _, _, _ -> viewModel.shareSelected() },
            onDeleteSelected      = { showBatchSheet = false; showDeleteConfirm = true },
            onDismiss             = { showBatchSheet = false },
            clipboardHasUrl       = null,
            onCopyFromClipboard   = null,
            moveStep              = batchStep,
            moveStepContent       = { onBack, onDone ->
                LanzouMoveStep(
                    title = "已选 ${viewModel.selected.size} 项",
                    viewModel = viewModel, onBack = onBack, onDone = onDone,
                )
            },
        )
    }

    // 新建文件夹输入弹窗
    if (showCreateFolder) {
        // The dialog closes before createFolder is called, so it never stays open while the
        // request runs.
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name ->
                showCreateFolder = false
                viewModel.createFolder(name)
            },
        )
    }

    // 分享结果弹窗
    viewModel.shareResult?.let { share ->
        ShareResultDialog(share = share, onDismiss = { viewModel.dismissShareResult() })
    }

    // 后台操作进度（IxsaNexLoading + 进度文字 + 取消）
    if (viewModel.isOperating) {
        // Outside taps do nothing, so the only way to stop the operation is the cancel button,
        // which calls cancelDownload. The dialog is shown whenever isOperating is true, on top of
        // any open sheet.
        AlertDialog(
            onDismissRequest = { /* 不可点外部关闭，需点取消按钮中止 */ },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDownload() }) { Text("取消") }
            },
            title = {},
            text  = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    // Shows the folder progress text when the view model provides one; otherwise a
                    // generic waiting message appears.
                    Text(
                        text  = viewModel.folderProgress ?: "正在处理，请稍候…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}

/** 移动目标选择步骤（单文件 / 多选共用）：浏览子文件夹，移动到当前目录。 */
@Composable
private fun LanzouMoveStep(
    title: String,
    viewModel: LanzouCloudViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // The picker reads moveUiState rather than uiState, so navigating destinations does not change
    // the main listing or its path.
    val moveState by viewModel.moveUiState.collectAsState()
    // The key is Unit, so this runs once each time the step enters composition, and reopening the
    // step always starts from the root.
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp,
        top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", title, onBack)
        Spacer(Modifier.height(8.dp))
        // Tapping a crumb passes its level to moveNavigateToLevel, which jumps the move state
        // directly to that depth.
        CrumbBar(
            "根目录",
            (moveState as? LanzouCloudUiState.Loaded)?.pathNames ?: emptyList(),
            { viewModel.moveNavigateToLevel(it) },
        )
        Spacer(Modifier.height(8.dp))
        // The parent entry appears only below the root, meaning when the loaded path is non-empty.
        if ((moveState as? LanzouCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true) {
            BackToParentItem { viewModel.moveBack() }
            Spacer(Modifier.height(4.dp))
        }
        AnimatedContent(
            targetState = moveState,
            label = "lanzouMoveState",
            transitionSpec = {
                fadeIn(animationSpec = effectsDefault()) togetherWith
                        fadeOut(animationSpec = effectsFast())
            },
        ) { stateSnapshot ->
            when (stateSnapshot) {
                is LanzouCloudUiState.Loading -> Box(Modifier.fillMaxWidth().height(180.dp),
                    Alignment.Center) { IxsaNexLoading() }
                is LanzouCloudUiState.Error -> Box(Modifier.fillMaxWidth().height(140.dp),
                    Alignment.Center) {
                    Text(stateSnapshot.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                is LanzouCloudUiState.Loaded -> {
                    // Only directories can be targets, so plain files are dropped from the picker.
                    val folders = stateSnapshot.files.filter { it.isdir }
                    if (folders.isEmpty()) {
                        Box(Modifier.fillMaxWidth().height(90.dp), Alignment.Center) {
                            Text("当前目录没有子文件夹，可直接移动到此处",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp),
                            verticalArrangement = Arrangement.spacedBy(listGroupGap)) {
                            // Keying by fid keeps each row's identity stable when the folder list
                            // changes. The whole folders list is also passed to every row.
                            itemsIndexed(folders, key = { _, f -> f.fid }) { _, f ->
                                MoveFolderItem(f, viewModel, folders)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // 当前选中的目录名（根目录时为"根目录"），显示在按钮上便于确认
        val curDirName = (moveState as? LanzouCloudUiState.Loaded)
            ?.pathNames?.lastOrNull() ?: "根目录"
        // 移动到当前目录（未加载时使用根目录 id "-1"）
        val moveToCurrent: () -> Unit = {
            val targetDirId = (moveState as? LanzouCloudUiState.Loaded)?.dirId ?: "-1"
            if (viewModel.multiSelectMode) viewModel.moveSelected(targetDirId)
            else viewModel.moveFile(targetDirId)
            onDone()
        }
        // The target is the currently shown move directory, whether or not any subfolder was
        // tapped. Multi-select mode picks moveSelected and otherwise moveFile, and onDone runs
        // right after the call is issued without waiting for the move to finish.
        Button(onClick = moveToCurrent, modifier = Modifier.fillMaxWidth().height(50.dp)) {
            Icon(Icons.Outlined.DriveFileMove, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp)); Text("移动到此处（$curDirName）")
        }
    }
}
