/*
 * Renders a cloud-drive browser in Compose from the ViewModel's UI state, showing a spinner, an
 * error text or the current directory as a list that can be filtered by a search keyword. Local
 * flags held here pick which overlay is on screen: the single-file action sheet, the batch sheet,
 * the delete confirmation, the new-folder dialog, the share result and a progress dialog. The
 * ViewModel owns the selection, the file being acted on, the one-shot messages and the download
 * trigger, and every user action is forwarded to it. Moving files uses a separate directory
 * browser driven by the ViewModel's moveUiState, so picking a target never changes the main
 * listing.
 */
package com.ixsanex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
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
import com.ixsanex.app.ui.viewmodel.GuangYaCloudUiState
import com.ixsanex.app.ui.viewmodel.GuangYaCloudViewModel

/** 光鸭云盘界面：状态来自 GuangYaCloudViewModel */
@Composable
fun GuangYaCloudScreen(
    viewModel: GuangYaCloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    /** 下载创建后回调 */
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Collecting the StateFlow as Compose state makes the whole screen recompose whenever the
    // ViewModel publishes a new Loading, Error or Loaded value.
    val uiState by viewModel.uiState.collectAsState()

    // 云盘详情的返回键 / 手势：多选时退出多选，否则优先上级目录，根目录才返回
    BackHandler {
        when {
            // The order of the branches sets the priority: leaving multi-select comes first, then
            // going up one level when pathNames is not empty, and only at the root does the screen
            // call onExit.
            viewModel.multiSelectMode -> viewModel.exitMultiSelect()
            (uiState as? GuangYaCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true ->
                viewModel.back()
            else -> onExit()
        }
    }
    // The list state is remembered at screen level, outside the when over uiState, so one scroll
    // state object is reused each time the screen returns to Loaded.
    val listState = rememberLazyListState()

    // 当前云盘目录搜索关键字（派生出搜索后的文件列表）
    val folderSearchState = rememberSaveable { mutableStateOf("") }
    // The saveable state object is kept besides the delegated value because the header content
    // receives the object itself and writes the keyword into it.
    val folderSearch by folderSearchState
    // The expanded flag is passed only as a state object, so the header can open and close the
    // search bar without this screen reading it.
    val folderSearchExpanded = rememberSaveable { mutableStateOf(false) }
    // 各目录离开时的首个可见项（由列表头部的面包屑记录）
    val scrollPositions = remember { mutableStateMapOf<String, Int>() }
    // 文件项度量缓存
    val itemMetrics = remember { mutableStateMapOf<String, ShareItemMetrics>() }
    // A null cast means the state is not Loaded, so the base file list and the filter below fall
    // back to empty.
    val loadedState = uiState as? GuangYaCloudUiState.Loaded
    val baseFiles = loadedState?.files
    // The memo is keyed on the file list and the keyword, so filtering runs again only when one of
    // them changes.
    val searchedFiles = remember(baseFiles, folderSearch) {
        val files = loadedState?.files ?: emptyList()
        // A blank keyword returns the list unchanged. Otherwise the trimmed keyword is matched
        // against fname, ignoring case; for example " Doc " becomes "Doc" and matches
        // "mydocs.txt".
        if (folderSearch.isBlank()) files
        else files.filter { it.fname.contains(folderSearch.trim(), ignoreCase = true) }
    }

    // 相对路径（根目录 ""，深层如 "文件夹/子文件夹"）
    val sharePath = remember(loadedState?.pathNames) {
        loadedState?.pathNames?.joinToString("/") ?: ""
    }

    // 文件操作弹层
    var showActionSheet by remember { mutableStateOf(false) }

    // 批量操作弹层（底部 Sheet）
    val showBatchSheetState = remember { mutableStateOf(false) }
    // Each overlay flag is kept both as a state object and as a delegated var: the objects go to
    // the header and the multi-select bar so they can open overlays, and the vars are read and
    // reset here.
    var showBatchSheet by showBatchSheetState
    val batchStepState = remember { mutableStateOf(BatchStep.MENU) }
    var batchStep by batchStepState

    // 删除确认弹层
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState

    // 新建文件夹输入框
    val showCreateFolderState = remember { mutableStateOf(false) }
    var showCreateFolder by showCreateFolderState

    // 操作结果 / 错误提示，经 SnackbarController 显示
    val message = viewModel.cloudMessage
    // The effect is keyed on the current message, so each new message restarts it. It reads the
    // message again, shows it and then calls consumeMessage so the same message is handled once.
    LaunchedEffect(message) {
        viewModel.cloudMessage?.let {
            SnackbarController.show(it)
            viewModel.consumeMessage()
        }
    }

    // 下载创建成功后通知上层
    val downloadTriggered = viewModel.downloadTriggered
    LaunchedEffect(downloadTriggered) {
        // The effect is keyed on the trigger count. Only a positive count consumes the trigger and
        // calls onDownloadStarted, so a count of zero or less does nothing.
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }

    // 下载链接面板，可「开始下载」
    viewModel.downloadLink?.let { link ->
        DownloadLinkDialog(
            link = link,
            onConfirm = { viewModel.startDownload() },
            onDismiss = { viewModel.dismissDownloadDialog() },
        )
    }

    // 直接由 Surface 背景托底，不引入 Scaffold
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // 文件列表：目录点击进入，文件点击 / 长按打开操作弹层
        when (val state = uiState) {
            is GuangYaCloudUiState.Loading -> {
                // Loading fills the surface with a centered spinner in place of the list.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    IxsaNexLoading()
                }
            }
            is GuangYaCloudUiState.Error -> {
                // Error shows the state's message centered, in the variant text color.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = state.message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            is GuangYaCloudUiState.Loaded -> {
                // The nestedScroll connection passes the list's scroll deltas to the top bar's
                // scroll behavior, so the app bar collapses and expands as the list scrolls.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(scrollBehavior.nestedScrollConnection),
                    verticalArrangement = Arrangement.spacedBy(listGroupGap),
                ) {
                    // 列表头部：标题、面包屑、搜索栏与新建菜单（新建文件夹由此置起 showCreateFolder）
                    item {
                        // The header object is brought into scope with with, so its invoke on this
                        // LazyItemScope renders the header. It gets the dir id, the list state,
                        // the filtered files and the state holders it may update.
                        with(GuangYaCloudItemContent(viewModel, state, state.dirId, listState, searchedFiles, onExit, folderSearchExpanded, folderSearchState, showCreateFolderState, scrollPositions)) { this@item.invoke() }
                    }
                    // Items are keyed by fid so rows keep their identity while filtering or after
                    // a reload. LazyColumn keys must be unique, so each fid must appear only once
                    // in the list.
                    itemsIndexed(searchedFiles, key = { _, f -> f.fid }) { index, file ->
                        ShareListGroup(
                            index = index,
                            itemCount = searchedFiles.size,
                        ) {
                            // ShareListGroup receives the index and the filtered count so it can
                            // style the row by its place in the group. Preview, download and
                            // delete buttons are turned off because those actions go through the
                            // action sheet.
                            ShareFileItem(
                                file = file,
                                isPreviewable = false,
                                showDownload = false,
                                showDelete = false,
                                onClick = {
                                    if (file.isdir) {
                                        // A tap on a folder navigates into it and opens no sheet.
                                        // A long press on a folder still opens the action sheet.
                                        viewModel.navigateInto(file.fid)
                                    } else {
                                        // showActions is called before the flag is set, because
                                        // the action sheet is shown only when showActionSheet is
                                        // true and actionFile is not null.
                                        viewModel.showActions(file)
                                        showActionSheet = true
                                    }
                                },
                                onLongPress = {
                                    viewModel.showActions(file)
                                    showActionSheet = true
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
        // 多选操作栏：分享 / 移动置起批量弹层，删除置起删除确认
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The bar sits in a full-size box aligned to the bottom and is declared after the
            // list, so it is drawn over the list only while multi-select mode is on.
            AnimatedVisibility(visible = viewModel.multiSelectMode) {
                // The bar content object receives the batch step, batch sheet and delete-confirm
                // state objects and is invoked with this AnimatedVisibilityScope.
                GuangYaMultiSelectBarContent(viewModel, batchStepState, showBatchSheetState, showDeleteConfirmState)(this)
            }
        }
    }

    // 删除确认目标：多选时为选中项数，否则为当前操作文件名
    val deleteTarget = if (showDeleteConfirm) {
        // In multi-select mode the target reads as a count, for example "选中的 3 项". Otherwise it is
        // the action file's name in corner brackets, or null when no action file is set, in which
        // case the confirm sheet is not shown.
        if (viewModel.multiSelectMode) {
            "选中的 ${viewModel.selected.size} 项"
        } else {
            viewModel.actionFile?.let { "「${it.fname}」" }
        }
    } else {
        null
    }

    // Because of the else-if, the confirmation replaces the action sheet while it is up, so the
    // two are never shown together.
    if (deleteTarget != null) {
        // The arguments are given by position: the target text, the busy flag, the cancel callback
        // and the confirm callback.
        ConfirmDeleteSheet(
            deleteTarget,
            viewModel.isOperating,
            {
                // Cancelling clears the confirm flag and tells the ViewModel to drop the pending
                // action.
                showDeleteConfirm = false
                viewModel.dismissActions()
            },
            {
                showDeleteConfirm = false
                // The flag is cleared before the delete call so the sheet closes at once. The
                // current mode then picks between deleting the selection and deleting the single
                // action file.
                if (viewModel.multiSelectMode) viewModel.deleteSelected() else viewModel.deleteFile()
            },
        )
    } else if (showActionSheet && viewModel.actionFile != null) {
        // 文件/文件夹操作弹层 —— 下载/分享/重命名/删除 + 移动
        FileActionSheet(
            file = viewModel.actionFile!!,
            isBusy = viewModel.isOperating,
            onDownload = { viewModel.downloadFile() },
            onDownloadFolder = { viewModel.downloadFolder() },
            onShare = { _, pwd, expireDays ->
                viewModel.shareFile(expireDays, pwd)
            },
            onRename = { newName -> viewModel.renameFile(newName) },
            onDelete = { viewModel.deleteFile() },
            onDismiss = {
                showActionSheet = false
                viewModel.dismissActions()
            },
            moveContent = { onBack, onDone ->
                GuangYaMoveStep(
                    currentParent = viewModel.actionFile?.fname ?: "",
                    viewModel = viewModel,
                    onBackToMenu = onBack,
                    onDone = onDone,
                )
            },
        )
    }

    // 批量操作弹层
    if (showBatchSheet) {
        // The sheet shows whichever step the multi-select bar wrote into batchStepState. Its
        // delete entry does not delete directly: it closes this sheet and raises the shared delete
        // confirmation, which then calls deleteSelected.
        BatchActionSheet(
            selectedCount = viewModel.selected.size,
            isBusy = viewModel.isOperating,
            onDownload = { viewModel.downloadSelected() },
            onShare = { _, pwd, expireDays ->
                viewModel.shareSelected(expireDays, pwd)
            },
            onDelete = {
                showBatchSheet = false
                showDeleteConfirm = true
            },
            onDismiss = { showBatchSheet = false },
            step = batchStep,
            moveContent = { onBack, onDone ->
                GuangYaMoveStep(
                    currentParent = "已选 ${viewModel.selected.size} 项",
                    viewModel = viewModel,
                    onBackToMenu = onBack,
                    onDone = onDone,
                )
            },
        )
    }

    // 新建文件夹输入框
    if (showCreateFolder) {
        // The dialog flag is cleared before createFolder is called, so the dialog closes as soon
        // as a name is confirmed.
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name ->
                showCreateFolder = false
                viewModel.createFolder(name)
            },
        )
    }

    // 分享结果面板
    viewModel.shareResult?.let { info ->
        ShareResultDialog(
            info = info,
            onDismiss = { viewModel.dismissShareResult() },
        )
    }

    // 文件夹批量操作进度弹层，提供取消入口
    if (viewModel.isOperating) {
        // The dialog is shown for as long as isOperating is true. Because onDismissRequest does
        // nothing, only the cancel button, which calls cancelDownload, or the end of the operation
        // removes it. When folderProgress is null the text falls back to a generic wait message.
        AlertDialog(
            onDismissRequest = { /* 不可点击外部关闭 */ },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDownload() }) { Text("取消") }
            },
            title = { Text("处理中") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(
                        viewModel.folderProgress ?: "正在处理，请稍候…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}

// ───── 目录树移动步骤（点击进入下级目录选目标） ─────

@Composable
private fun GuangYaMoveStep(
    currentParent: String,
    viewModel: GuangYaCloudViewModel,
    onBackToMenu: () -> Unit,
    onDone: () -> Unit,
) {
    // 移动目标浏览状态（与主浏览 uiState 隔离）
    val moveUiState by viewModel.moveUiState.collectAsState()

    // 进入步骤时自动打开根目录
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once each time the move step enters the composition, so
        // every visit starts browsing from the root.
        viewModel.openMoveRoot()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's back action returns to the sheet's menu, and currentPath shows the item
        // being moved or the selection count.
        StepHeader(title = "移动到", currentPath = currentParent, onBack = onBackToMenu)
        Spacer(Modifier.height(8.dp))

        // 导航面包屑
        val pathNames = (moveUiState as? GuangYaCloudUiState.Loaded)?.pathNames ?: emptyList()
        // The crumb bar reflects the move browser's own path, and a tap on a level asks the
        // ViewModel to jump to that depth.
        CrumbBar(
            rootLabel = "根目录",
            pathNames = pathNames,
            onNavigateToLevel = { level -> viewModel.moveNavigateToLevel(level) },
        )
        Spacer(Modifier.height(8.dp))

        // 返回上级行
        if ((moveUiState as? GuangYaCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true) {
            // The go-up row is shown only below the root, because at the root pathNames is empty.
            BackToParentItem(onClick = { viewModel.moveBack() })
            Spacer(Modifier.height(4.dp))
        }

        // 子目录列表（带动画）
        AnimatedContent(
            targetState = moveUiState,
            transitionSpec = {
                fadeIn(effectsDefault()) togetherWith
                    fadeOut(effectsFast())
            },
            label = "guangyaMoveState",
        ) { state ->
            when (state) {
                is GuangYaCloudUiState.Loading -> {
                    // The loading and error boxes have fixed heights so the sheet keeps a steady
                    // size while the directory loads.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        IxsaNexLoading()
                    }
                }
                is GuangYaCloudUiState.Error -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = state.message,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                is GuangYaCloudUiState.Loaded -> {
                    // Only folders are listed, because only a folder can be a move target.
                    val dirs = state.files.filter { it.isdir }
                    // An empty folder list still allows moving here, since the button below always
                    // targets the directory being browsed.
                    if (dirs.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(90.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "当前目录没有子文件夹，可直接移动到此处",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // The list is capped at 240 dp so a long folder list scrolls inside the
                        // sheet and the move button stays visible.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 240.dp),
                            verticalArrangement = Arrangement.spacedBy(listGroupGap),
                        ) {
                            itemsIndexed(dirs, key = { _, d -> d.fid }) { index, folder ->
                                ShareListGroup(
                                    index = index,
                                    itemCount = dirs.size,
                                ) {
                                    // Tap and long press both open the folder, so the long-press
                                    // action menu never appears in this step.
                                    ShareFileItem(
                                        file = folder,
                                        isPreviewable = false,
                                        showDownload = false,
                                        showDelete = false,
                                        onClick = { viewModel.moveNavigateInto(folder.fid) },
                                        onLongPress = { viewModel.moveNavigateInto(folder.fid) },
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // 底部操作按钮：移动到当前目录，目标目录名作参照信息
        val currentDirName = (moveUiState as? GuangYaCloudUiState.Loaded)
            ?.pathNames?.lastOrNull() ?: "根目录"
        // The target is read from the move state when the button is pressed. When that state is
        // not Loaded, an empty id is passed.
        Button(
            onClick = {
                val dirId = (moveUiState as? GuangYaCloudUiState.Loaded)?.dirId ?: ""
                if (viewModel.multiSelectMode) {
                    // Multi-select mode moves every selected item; otherwise only the action file
                    // moves. onDone runs right after the call and does not wait for the move to
                    // finish.
                    viewModel.moveSelected(dirId)
                } else {
                    viewModel.moveFile(dirId)
                }
                onDone()
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            Icon(Icons.Outlined.DriveFileMove, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // The label names the last path segment, for example pathNames ["A", "B"] gives
            // "移动到此处（B）", and shows "根目录" at the root.
            Text("移动到此处（$currentDirName）")
        }
    }
}
