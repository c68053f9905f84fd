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
import androidx.compose.ui.platform.LocalContext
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
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()

    // 拦截返回键：先退出多选 → 再退上级 → 最后退出网盘页
    BackHandler {
        // Multi-select is checked first, so Back only clears the selection and never changes
        // folder while items are selected.
        if (viewModel.multiSelectMode) {
            viewModel.exitMultiSelect()
        } else {
            // Copy the delegated state into a local so the smart cast to Loaded below is allowed.
            val state = uiState
            // A non-empty path means the user is inside a subfolder, so Back goes up one level; at
            // the root it leaves the screen.
            if (state is QuarkCloudUiState.Loaded && state.pathNames.isNotEmpty()) {
                viewModel.back()
            } else {
                onExit()
            }
        }
    }

    val listState = rememberLazyListState()
    // Saveable, so the query and search mode survive configuration changes, unlike the dialog
    // flags below.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var searchActive by rememberSaveable { mutableStateOf(false) }
    val renamingFids = remember { mutableStateMapOf<String, String>() }

    val loaded = uiState as? QuarkCloudUiState.Loaded
    val allFiles = loaded?.files ?: emptyList()
    // Recomputed only when the list or the query changes. A blank or whitespace-only query shows
    // every file; otherwise names are matched case-insensitively.
    val filteredFiles = remember(allFiles, searchQuery) {
        val q = searchQuery.trim()
        if (q.isEmpty()) allFiles
        else allFiles.filter { it.fname.contains(q, ignoreCase = true) }
    }
    // At the root, with no path names, this is an empty string.
    val pathStr = remember(loaded?.pathNames) { loaded?.pathNames?.joinToString("/") ?: "" }

    // 批量操作
    var showBatchActions by remember { mutableStateOf(false) }
    // The batch sheet is reset to the menu step each time it opens.
    var batchStep by remember { mutableStateOf(BatchStep.MENU) }
    // 删除确认
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // 新建文件夹
    var showCreateFolder by remember { mutableStateOf(false) }

    // 显示操作消息
    val cloudMsg = viewModel.cloudMessage
    // Keyed on the message, so a new message starts a new run. Consuming it clears the message and
    // stops it showing again.
    LaunchedEffect(cloudMsg) {
        viewModel.cloudMessage?.let {
            SnackbarController.show(it)
            viewModel.consumeMessage()
        }
    }

    // 下载已加入下载页
    LaunchedEffect(viewModel.downloadTriggered) {
        // The counter is a one-shot signal. The guard skips zero, including the first composition,
        // and consuming it stops a repeat call to onDownloadStarted.
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }

    // 下载链接弹窗
    if (viewModel.downloadLink != null) {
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
        CloudDriveScreenContent(
            uiState = uiState,
            viewModel = viewModel,
            listState = listState,
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            searchActive = searchActive,
            onSearchActiveChange = { searchActive = it },
            scrollBehavior = scrollBehavior,
            pathStr = pathStr,
            filteredFiles = filteredFiles,
            renamingFids = renamingFids,
            onCreateFolder = { showCreateFolder = true },
            onBatchActions = { batchStep = BatchStep.MENU; showBatchActions = true },
            onExit = onExit,
        )
    }

    // 删除确认弹窗
    val deleteTitle = when {
        // Multi-select takes priority. In single mode with no actionFile the title is null, so the
        // delete sheet stays hidden.
        showDeleteConfirm && viewModel.multiSelectMode -> "选中的 ${viewModel.selected.size} 项"
        showDeleteConfirm -> {
            val sel = viewModel.actionFile
            if (sel != null) "「${sel.fname}」" else null
        }
        else -> null
    }
    // The delete confirmation replaces the single-file action sheet; the two are never shown at
    // once.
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
        // Its Delete action closes this sheet before opening the confirmation, so the two sheets
        // never overlap.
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
        // This dialog shows whenever isOperating is true. The empty dismiss handler ignores Back
        // and outside taps, so Cancel is the only way out.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("正在下载") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    // If folderProgress is null, a generic message is shown.
                    Text(
                        text = viewModel.folderProgress ?: "正在处理，请稍候…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDownload() }) {
                    Text("取消")
                }
            },
        )
    }
}
