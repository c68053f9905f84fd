/*
 * Shows a cloud drive folder listing from QuarkCloudViewModel's uiState and draws dialogs and
 * sheets over it, driven by view model fields and local flags. Search text and the active-search
 * flag survive recreation; the sheet flags and per-folder scroll positions live only in
 * composition. The flags go to CloudDriveScreenContent as MutableState objects, so the content can
 * open sheets that this function then draws. One-shot events (messages, download triggers) are
 * handled in LaunchedEffect blocks and then consumed. A pending delete confirmation takes the
 * place of the single-file action sheet, so only one of them shows at a time.
 */
package com.ixsanex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.DownloadLinkDialog
import com.ixsanex.app.ui.viewmodel.QuarkCloudUiState
import com.ixsanex.app.ui.viewmodel.QuarkCloudViewModel

@Composable
fun CloudDriveScreen(
    viewModel: QuarkCloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The State holder itself goes to the content composable, and the delegate below is used for
    // reads in this function.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder

    // 拦截返回键：先退出多选 → 再退上级 → 最后退出网盘页
    BackHandler {
        if (viewModel.multiSelectMode) {
            viewModel.exitMultiSelect()
        } else {
            // Copied to a local val so the smart cast to Loaded works on the delegated property.
            val state = uiState
            // Empty pathNames is the state where Back leaves the screen, and a non-Loaded state
            // leaves too.
            if (state is QuarkCloudUiState.Loaded && state.pathNames.isNotEmpty()) {
                viewModel.back()
            } else {
                onExit()
            }
        }
    }

    val listState = rememberLazyListState()
    // rememberSaveable keeps the query across configuration changes, while the flags and scroll
    // map below use plain remember and reset.
    val searchQueryState = rememberSaveable { mutableStateOf("") }
    val searchQuery by searchQueryState
    val searchActiveState = rememberSaveable { mutableStateOf(false) }
    // The list's first visible row per folder (dirFid), restored when the folder is shown again.
    val scrollPositions = remember { mutableStateMapOf<String, Int>() }

    val loaded = uiState as? QuarkCloudUiState.Loaded
    val allFiles = loaded?.files ?: emptyList()
    // Recomputed only when the file list or query changes. The query is trimmed, so a query of
    // only spaces shows every file, and " rep " matches "Report.pdf" ignoring case.
    val filteredFiles = remember(allFiles, searchQuery) {
        val q = searchQuery.trim()
        if (q.isEmpty()) allFiles
        else allFiles.filter { it.fname.contains(q, ignoreCase = true) }
    }
    // Key for scrollPositions, and "0" is used whenever the state is not Loaded.
    val currentDirKey = loaded?.dirFid ?: "0"

    // 批量操作
    val showBatchActionsState = remember { mutableStateOf(false) }
    // The MutableState is passed down so the content can open the sheet, and the var delegate lets
    // the lambdas here close it.
    var showBatchActions by showBatchActionsState
    // The multi-select bar sets the step the batch sheet opens on.
    val batchStepState = remember { mutableStateOf(BatchStep.MENU) }
    val batchStep by batchStepState
    // 删除确认
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    // 新建文件夹
    val showCreateFolderState = remember { mutableStateOf(false) }
    var showCreateFolder by showCreateFolderState

    // 显示操作消息
    // Keyed on the message, so a new message starts a new run. Consuming it clears the message and
    // stops it showing again.
    LaunchedEffect(viewModel.cloudMessage) {
        viewModel.cloudMessage?.let {
            SnackbarController.show(it)
            viewModel.consumeMessage()
        }
    }

    // 下载已加入下载页
    LaunchedEffect(viewModel.downloadTriggered) {
        // The effect reruns whenever the counter value changes, and only a positive value calls
        // onDownloadStarted.
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }

    // 下载链接弹窗
    if (viewModel.downloadLink != null) {
        // The property is read again after the null check, so the non-null assertion relies on it
        // not changing in between.
        val link = viewModel.downloadLink!!
        DownloadLinkDialog(
            link = link,
            onConfirm = { viewModel.startDownload() },
            onDismiss = { viewModel.dismissDownloadDialog() },
        )
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Each flag goes in as its MutableState holder, so writes made inside the content show up
        // in the dialogs drawn below.
        CloudDriveScreenContent(
            stateHolder = uiStateHolder,
            onExit = onExit,
            viewModel = viewModel,
            listState = listState,
            scrollPositions = scrollPositions,
            scrollBehavior = scrollBehavior,
            displayFiles = filteredFiles,
            searchQuery = searchQueryState,
            showSearch = searchActiveState,
            currentDirKey = currentDirKey,
            showCreateFolder = showCreateFolderState,
            batchInitial = batchStepState,
            showBatchActions = showBatchActionsState,
            showDeleteConfirm = showDeleteConfirmState,
        )
    }

    // 删除确认弹窗
    val deleteTitle = when {
        // Multi-select takes precedence and titles by count, so 3 selected gives "选中的 3 项".
        // Otherwise the title names actionFile, and a null actionFile leaves the title null even
        // when the flag is set.
        showDeleteConfirm && viewModel.multiSelectMode -> "选中的 ${viewModel.selected.size} 项"
        showDeleteConfirm -> {
            val file = viewModel.actionFile
            if (file != null) "「${file.fname}」" else null
        }
        else -> null
    }
    // A non-null title shows the confirm sheet instead of the single-file action sheet. Its
    // confirm action picks a batch or single delete by the same multiSelectMode check used for the
    // title.
    if (deleteTitle != null) {
        ConfirmDeleteSheet(
            title = deleteTitle,
            isLoading = viewModel.isOperating,
            onCancel = { showDeleteConfirm = false; viewModel.dismissActions() },
            onConfirm = {
                if (viewModel.multiSelectMode) viewModel.deleteSelected() else viewModel.deleteFile()
            },
        )
    } else {
        // 单文件操作弹窗
        viewModel.actionFile?.let { file ->
            FileActionSheet(
                file = file,
                isLoading = viewModel.isOperating,
                onDownload = { viewModel.downloadFile() },
                onDownloadFolder = { viewModel.downloadFolder() },
                onShare = { needPwd, passcode, days -> viewModel.shareFile(if (needPwd) 2 else 1, passcode, days) },
                onRename = { viewModel.renameFile(it) },
                onDelete = { viewModel.deleteFile() },
                onDismiss = { viewModel.dismissActions() },
                moveContent = { onBack, onDone ->
                    QuarkMoveStep(
                        itemLabel = file.fname,
                        viewModel = viewModel,
                        isLoading = viewModel.isOperating,
                        onBack = onBack,
                        onConfirm = onDone,
                    )
                },
            )
        }
    }

    // 批量操作弹窗
    if (showBatchActions) {
        // Share maps needPwd to 2 and otherwise to 1 before calling shareSelected. Delete closes
        // this sheet and raises showDeleteConfirm, so in multi-select mode the confirm sheet above
        // takes over with a count title. The move step reuses QuarkMoveStep, labelled with the
        // selection count.
        BatchActionSheet(
            selectedCount = viewModel.selected.size,
            isLoading = viewModel.isOperating,
            onDownload = { viewModel.downloadSelected() },
            onShare = { needPwd, passcode, days -> viewModel.shareSelected(if (needPwd) 2 else 1, passcode, days) },
            onDelete = { showBatchActions = false; showDeleteConfirm = true },
            onDismiss = { showBatchActions = false },
            moveContent = { onBack, onDone ->
                QuarkMoveStep(
                    itemLabel = "已选 ${viewModel.selected.size} 项",
                    viewModel = viewModel,
                    isLoading = viewModel.isOperating,
                    onBack = onBack,
                    onConfirm = onDone,
                )
            },
            initialStep = batchStep,
        )
    }

    // 新建文件夹
    if (showCreateFolder) {
        // The dialog is closed before createFolder is called, so it does not stay up while the
        // request runs.
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name ->
                showCreateFolder = false
                viewModel.createFolder(name)
            },
        )
    }

    // 分享链接结果
    viewModel.shareResult?.let { result ->
        ShareResultDialog(result = result, onDismiss = { viewModel.dismissShareResult() })
    }

    // 文件夹下载中弹窗
    if (viewModel.isOperating) {
        // This dialog shows whenever isOperating is true, titled for a download only while one reports
        // progress. The empty dismiss handler ignores Back and outside taps, so Cancel is the only way out.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (viewModel.folderProgress != null) "正在下载" else "正在处理") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    // folderProgress is shown exactly as the view model formats it, with a generic
                    // wait message when it is null.
                    Text(
                        text = viewModel.folderProgress ?: "正在处理，请稍候…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDownload() }) {
                    // The only control on this dialog, and it calls cancelDownload whether the
                    // work shown is a download or other processing.
                    Text("取消")
                }
            },
        )
    }
}
