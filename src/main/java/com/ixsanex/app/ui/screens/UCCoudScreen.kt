/*
 * Shows a UC cloud folder listing from the view model's uiState flow, filters it by a search
 * query, and adds dialogs and bottom sheets for single-file actions, batch actions, delete
 * confirmation, folder creation, share results and a busy indicator. The visibility flags are kept
 * as MutableState objects and handed to UCCoudScreenContent, so that code and the sheets here
 * toggle the same flags. A back press first leaves multi-select, then climbs one folder level,
 * then exits. The move step browses its own moveUiState from the root and moves the selection or
 * the action file into the folder it is showing.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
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
import com.ixsanex.app.ui.theme.effectsDefault
import com.ixsanex.app.ui.theme.effectsFast
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.viewmodel.UCCloudUiState
import com.ixsanex.app.ui.viewmodel.UCCoudViewModel

// ── UC 网盘页面 ────────────────────────────────────────────────────────────

@Composable
fun UCCoudScreen(
    viewModel: UCCoudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The State object itself is kept so it can be passed to the content composable, while uiState
    // below is the delegated value read in this function.
    val uiStateDelegate = viewModel.uiState.collectAsState()
    val uiState by uiStateDelegate

    // The branches are checked in order, so a back press inside a subfolder during multi-select
    // only ends the selection and does not change the folder.
    BackHandler {
        when {
            viewModel.multiSelectMode -> viewModel.exitMultiSelect()
            (uiState as? UCCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true -> viewModel.back()
            else -> onExit()
        }
    }

    val listState   = rememberLazyListState()
    // The search text and search-bar flag use rememberSaveable and survive configuration changes,
    // while the scroll map below uses plain remember and is lost.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val showSearch  = rememberSaveable { mutableStateOf(false) }
    // The list's first visible row per folder path, restored when the folder is shown again.
    val scrollPositions = remember { mutableStateMapOf<String, Int>() }

    val rawFiles = (uiState as? UCCloudUiState.Loaded)?.files
    // This is recomputed only when the loaded list or the query changes. Any state other than
    // Loaded gives an empty list, and a blank query returns the list unfiltered. A query of "  doc
    // " is trimmed to "doc" and matches "My DOC.pdf".
    val currentFiles = remember(rawFiles, searchQuery.value) {
        val src = rawFiles ?: emptyList()
        val q   = searchQuery.value.trim()
        if (q.isEmpty()) src else src.filter { it.fname.contains(q, ignoreCase = true) }
    }
    // This is keyed on the path list, so the string is rebuilt only when the path changes. For
    // ["A", "B"] the result is "A/B", and an empty path or a non-Loaded state gives "".
    val crumb = remember((uiState as? UCCloudUiState.Loaded)?.pathNames) {
        (uiState as? UCCloudUiState.Loaded)?.pathNames?.joinToString("/") ?: ""
    }

    // The holders are created as objects so the content composable can write them, and the
    // delegates below let this function read and reset the same flags.
    val showFileActionsState   = remember { mutableStateOf(false) }
    val showBatchActionsState  = remember { mutableStateOf(false) }
    // The multi-select bar sets the step the batch sheet opens on.
    val batchStepState         = remember { mutableStateOf(BatchStep.MENU) }
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    val showCreateFolderState  = remember { mutableStateOf(false) }
    var showFileActions   by showFileActionsState
    var showBatchActions  by showBatchActionsState
    // This is read-only here. Only the content composable changes it, through batchStepState,
    // before it opens the batch sheet.
    val batchStep         by batchStepState
    var showDeleteConfirm by showDeleteConfirmState
    var showCreateFolder  by showCreateFolderState

    // 提示消息
    val cloudMessage = viewModel.cloudMessage
    // The effect runs again whenever the message value changes. It reads the current message,
    // shows it as a snackbar, then calls consumeMessage.
    LaunchedEffect(cloudMessage) {
        viewModel.cloudMessage?.let { SnackbarController.show(it); viewModel.consumeMessage() }
    }
    // 下载已触发时回调 onDownloadStarted
    val triggered = viewModel.downloadTriggered
    // The effect is keyed on the trigger value. A value of zero, such as at first composition
    // before any download, is skipped. The trigger is consumed before the callback runs.
    LaunchedEffect(triggered) {
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }

    // The link dialog is shown for as long as the view model holds a link. Confirming starts the
    // download and dismissing clears it through the view model.
    viewModel.downloadLink?.let { link ->
        DownloadLinkDialog(link, onConfirm = { viewModel.startDownload() }, onDismiss = { viewModel.dismissDownloadDialog() })
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // The call returns a composable, and the trailing () invokes it at once inside the
        // Surface.
        UCCoudScreenContent(
            uiStateDelegate, onExit, viewModel, listState,
            scrollPositions, scrollBehavior,
            currentFiles, searchQuery,
            showSearch, crumb,
            showCreateFolderState,
            showFileActionsState,
            batchStepState,
            showBatchActionsState,
            showDeleteConfirmState
        )()
    }

    // 删除确认
    val deleteTitle = if (showDeleteConfirm) {
        // In multi-select the title counts the selection, so 3 items give "选中的 3 项". Otherwise it
        // quotes the action file's name, and with no action file the title is null, so no sheet
        // appears.
        if (viewModel.multiSelectMode) "选中的 ${viewModel.selected.size} 项"
        else viewModel.actionFile?.let { "「${it.fname}」" }
    } else null
    // Because this is an else-if chain, the delete confirmation replaces the single-file sheet
    // while it is open. The delete handler checks multiSelectMode at click time to choose between
    // batch and single delete.
    if (deleteTitle != null) {
        ConfirmDeleteSheet(deleteTitle, viewModel.isOperating,
            { showDeleteConfirm = false; viewModel.dismissActions() },
            { if (viewModel.multiSelectMode) viewModel.deleteSelected() else viewModel.deleteFile() })
    } else if (showFileActions && viewModel.actionFile != null) {
        // 单文件 BottomSheet
        val f = viewModel.actionFile!!
        // The share callback turns the full flag into mode 2 and anything else into mode 1. The
        // move step is built lazily from the current action file's name.
        FileActionSheet(f, viewModel.isOperating,
            onDownload       = { viewModel.downloadFile() },
            onDownloadFolder = { viewModel.downloadFolder() },
            onShare          = { full, passcode, expiry ->
                viewModel.shareFile(if (full) 2 else 1, passcode, expiry)
            },
            onRename         = { viewModel.renameFile(it) },
            onDelete         = { viewModel.deleteFile() },
            onDismiss        = { showFileActions = false; viewModel.dismissActions() },
            moveContent      = { back, done -> UCMoveStep(viewModel.actionFile?.fname ?: "", viewModel, back, done) }
        )
    }

    // 批量 BottomSheet
    if (showBatchActions) {
        // Choosing delete here closes the batch sheet and raises the shared confirmation flag. The
        // confirmation sheet above then chooses its delete action by multiSelectMode.
        BatchActionSheet(viewModel.selected.size, viewModel.isOperating,
            onDownload    = { viewModel.downloadSelected() },
            onShare       = { full, passcode, expiry -> viewModel.shareSelected(if (full) 2 else 1, passcode, expiry) },
            onDelete      = { showBatchActions = false; showDeleteConfirm = true },
            onDismiss     = { showBatchActions = false },
            initialStep   = batchStep,
            moveContent     = { back, done -> UCMoveStep("已选 ${viewModel.selected.size} 项", viewModel, back, done) }
        )
    }

    // The dialog hides itself before asking the view model to create the folder, so it closes even
    // while the request is still running.
    if (showCreateFolder) {
        CreateFolderDialog(
            onDismiss = { showCreateFolder = false },
            onConfirm = { name -> showCreateFolder = false; viewModel.createFolder(name) }
        )
    }

    // 分享结果弹窗
    val shareResult = viewModel.shareResult
    if (shareResult != null) {
        ShareResultDialog(shareResult, onDismiss = { viewModel.dismissShareResult() })
    }

    // onDismissRequest is empty, so back presses and outside taps do not close this dialog. Only
    // the cancel button, or isOperating becoming false, removes it.
    if (viewModel.isOperating) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { viewModel.cancelDownload() }) { Text("取消下载") }
            },
            title = { Text("正在处理") },
            text  = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text  = viewModel.folderProgress ?: "正在处理，请稍候…",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        )
    }
}

// ── 移动目标 UI ───────────────────────────────────────────────────────────

@Composable
private fun UCMoveStep(name: String, viewModel: UCCoudViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // The move picker reads moveUiState, a separate flow from the main listing, so browsing
    // targets does not change the folder shown behind the sheet.
    val moveState by viewModel.moveUiState.collectAsState()

    // The Unit key runs this once each time the step enters composition, so every opening of the
    // move step starts at the root.
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }

    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", name, onBack)
        Spacer(Modifier.height(8.dp))
        CrumbBar("根目录",
            (moveState as? UCCloudUiState.Loaded)?.pathNames ?: emptyList(),
            onNavigate = { viewModel.moveNavigateToLevel(it) }
        )
        Spacer(Modifier.height(8.dp))

        // The back-to-parent row appears only below the root, where the path list is not empty.
        if ((moveState as? UCCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true) {
            BackToParentItem { viewModel.moveBack() }
            Spacer(Modifier.height(4.dp))
        }

        AnimatedContent(
            targetState = moveState,
            transitionSpec = { fadeIn(effectsDefault()) togetherWith fadeOut(effectsFast()) },
            label = "ucMoveState"
        ) { state ->
            when (state) {
                is UCCloudUiState.Loading -> Box(
                    Modifier.fillMaxWidth().height(180.dp),
                    contentAlignment = Alignment.Center
                ) { IxsaNexLoading() }

                is UCCloudUiState.Error -> Box(
                    Modifier.fillMaxWidth().height(140.dp),
                    contentAlignment = Alignment.Center
                ) { Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant) }

                is UCCloudUiState.Loaded -> {
                    // Only directories are listed as targets. When there are none, the hint below
                    // tells the user they can move into the current folder.
                    val folders = state.files.filter { it.isdir }
                    if (folders.isEmpty()) {
                        Box(
                            Modifier.fillMaxWidth().height(90.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "当前目录没有子文件夹，可直接移动到此处",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                        }
                    } else {
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(listGroupGap),
                            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
                        ) {
                            // Rows are keyed by fid, so each folder keeps its row identity when
                            // the list changes.
                            itemsIndexed(folders, key = { _, d -> d.fid }) { i, _ ->
                                UCMoveStepIndexedRow(folders, viewModel, folders).Item(this, i)
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The label falls back to "根目录" at the root or while the state is not Loaded.
        val curName = (moveState as? UCCloudUiState.Loaded)?.pathNames?.lastOrNull() ?: "根目录"
        Button(
            onClick = {
                val curFid = (moveState as? UCCloudUiState.Loaded)?.dirFid ?: "0"
                if (viewModel.multiSelectMode) viewModel.moveSelected(curFid)
                else viewModel.moveFile(curFid)
                onDone()
            },
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) {
            Icon(Icons.Outlined.DriveFileMove, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("移动到此处（$curName）")
        }
    }
}
