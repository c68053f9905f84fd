/*
 * Hosts the Baidu drive browser. It collects the view model's state, keeps sheet and dialog flags
 * in Compose state, hands those same flags to the list content, and then draws whichever action
 * sheet, share, move, delete or notice dialog they open. Every download path goes through
 * maybeShowBaiduLimit. That function either proceeds at once, once the speed-limit notice has been
 * accepted, or stores a pending key and opens the notice, whose confirm button resumes the
 * download. BaiduCloudListContent renders a loaded folder and routes taps. BaiduMoveStep browses a
 * separate move-target state and ends with moveHere.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareExpire
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.BackToParentItem
import com.ixsanex.app.ui.resolve.CrumbBar
import com.ixsanex.app.ui.resolve.ShareFileRow
import com.ixsanex.app.ui.theme.listGroupGap
import com.ixsanex.app.ui.theme.listGroupShape
import com.ixsanex.app.ui.viewmodel.BaiduCloudUiState
import com.ixsanex.app.ui.viewmodel.BaiduCloudViewModel

/** 限速提示里待下载的是多选项时的键；否则键是文件的 fid。 */
internal const val BATCH = "batch"

/**
 * 百度网盘浏览器页：列表（[BaiduCloudContent]），单个文件的操作面板，多选的分享 / 移动 / 删除面板，
 * 以及下载前的非会员限速提示。返回键先退出多选，再回上级目录，最后 [onExit]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BaiduCloudScreen(
    viewModel: BaiduCloudViewModel,
    scrollBehavior: TopAppBarScrollBehavior,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The state is kept as a State object rather than delegated, so lambdas such as the notice's
    // confirm read the value current at click time.
    val stateHolder = viewModel.uiState.collectAsState()
    val listState = rememberLazyListState()
    val showActionSheet = remember { mutableStateOf(false) }
    // rememberSaveable keeps the accepted notice across activity recreation. The other flags use
    // plain remember and reset.
    val limitHintDismissed = rememberSaveable { mutableStateOf(false) }
    // This holds BATCH or a file's fid while the notice is open, and null otherwise.
    val pendingBaiduDownload = remember { mutableStateOf<String?>(null) }
    val showBaiduLimitDialog = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // The second argument reports whether the browser is inside a subfolder: the state is Loaded
    // and pathNames is not empty.
    DriveBrowserEffects(
        viewModel, { (stateHolder.value as? BaiduCloudUiState.Loaded)?.pathNames?.isNotEmpty() == true }, onExit, onDownloadStarted,
    )

    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        // The content object is built from the same MutableState instances and invoked at once.
        // Flags it sets are therefore seen by the sheets below.
        BaiduCloudContent(
            stateHolder, onExit, viewModel, listState, scrollBehavior, showActionSheet, limitHintDismissed,
            pendingBaiduDownload, showBaiduLimitDialog, showShare, showMove, showDeleteConfirm,
        )()
    }

    val actionFile = viewModel.actionFile
    // The sheet needs both the flag and a non-null actionFile from the view model. If either is
    // missing, nothing is drawn.
    if (showActionSheet.value && actionFile != null) {
        // Closing clears the local flag and the view model's action file together.
        val close = { showActionSheet.value = false; viewModel.dismissActions() }
        // One lambda serves both files and folders. The token list always holds one item, so only
        // the accepted flag decides whether the notice appears, and the pending key is that file's
        // fid.
        val download = {
            maybeShowBaiduLimit(limitHintDismissed, pendingBaiduDownload, showBaiduLimitDialog, listOf(actionFile), actionFile.fid) {
                viewModel.download(actionFile)
            }
        }
        FileActionSheet(
            file = actionFile,
            isLoading = viewModel.isOperating,
            onDownload = download,
            onDownloadFolder = download,
            onShare = { _, passcode, days -> viewModel.shareFile(passcode, days) },
            onRename = viewModel::renameFile,
            onDelete = viewModel::deleteFile,
            onDismiss = close,
            moveContent = { onBack, onDone -> BaiduMoveStep(actionFile.fname, viewModel, onBack, onDone) },
            passcodeMode = PasscodeMode.REQUIRED_OR_AUTO,
        )
    }
    // The label is rebuilt on every composition, so it follows the current selection size.
    val selection = "已选 ${viewModel.selected.size} 项"
    if (showShare.value) {
        ModalBottomSheet({ showShare.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            // The encrypt flag from ShareStep is ignored. The sheet closes right after
            // shareSelected is called, without waiting for a result.
            ShareStep("分享文件", selection, viewModel.isOperating, PasscodeMode.REQUIRED_OR_AUTO, ShareExpire.OPTIONS, { showShare.value = false }) { _, passcode, days ->
                viewModel.shareSelected(passcode, days)
                showShare.value = false
            }
        }
    }
    if (showMove.value) {
        val close = { showMove.value = false }
        ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            // close is passed for both back and done, so either action dismisses the move sheet.
            BaiduMoveStep(selection, viewModel, close, close)
        }
    }
    if (showDeleteConfirm.value) {
        ConfirmDeleteSheet("选中的 ${viewModel.selected.size} 项", viewModel.isOperating, { showDeleteConfirm.value = false }) {
            viewModel.deleteSelected()
        }
    }
    // The share result dialog stays up while the view model holds a result, until
    // dismissShareResult clears it.
    viewModel.shareResult?.let { ShareResultDialog(it) { viewModel.dismissShareResult() } }
    if (showBaiduLimitDialog.value) {
        // Closing also clears the pending key, so cancelling drops the download.
        val close = { showBaiduLimitDialog.value = false; pendingBaiduDownload.value = null }
        // Confirm reads the pending key before close() nulls it, and marks the notice as accepted
        // so later downloads skip it. BATCH downloads the selection. Any other key is looked up by
        // fid in the current loaded files, so nothing downloads if the state is no longer Loaded
        // or the file has gone.
        AlertDialog(
            onDismissRequest = close,
            title = { Text("百度网盘下载提示") },
            text = { Text("百度网盘对非会员账号限速，下载可能较慢。") },
            confirmButton = {
                TextButton(onClick = {
                    val key = pendingBaiduDownload.value
                    limitHintDismissed.value = true
                    close()
                    if (key == BATCH) viewModel.downloadSelected()
                    else (stateHolder.value as? BaiduCloudUiState.Loaded)?.files?.find { it.fid == key }?.let(viewModel::download)
                }) { Text("继续下载") }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
        )
    }
}

/**
 * 下载前的限速提示：[token] 为要下载的项，为空时什么也不做；提示已看过（[limitHintDismissed]）时直接 [onProceed]，
 * 否则记下 [pendingKey]（多选为 "batch"，单个为其 fid）并打开提示，由提示的"继续下载"来下载。
 */
internal fun maybeShowBaiduLimit(
    limitHintDismissed: MutableState<Boolean>,
    pendingBaiduDownload: MutableState<String?>,
    showBaiduLimitDialog: MutableState<Boolean>,
    token: Collection<*>,
    pendingKey: String,
    onProceed: () -> Unit,
) {
    // An empty token returns without running onProceed or opening the notice.
    if (token.isEmpty()) return
    if (limitHintDismissed.value) {
        onProceed()
    } else {
        // The key is stored before the dialog opens, so the confirm handler knows which item to
        // download.
        pendingBaiduDownload.value = pendingKey
        showBaiduLimitDialog.value = true
    }
}

/** 已加载目录的列表：标题行（退出、面包屑、新建文件夹）、返回上级、各文件行；点文件打开操作面板。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BaiduCloudListContent(
    onExit: () -> Unit,
    viewModel: BaiduCloudViewModel,
    listState: LazyListState,
    state: BaiduCloudUiState.Loaded,
    scrollBehavior: TopAppBarScrollBehavior,
    showActionSheet: MutableState<Boolean>,
) {
    // This flag is local to the list, so it resets whenever the list leaves composition.
    var showCreateFolder by remember { mutableStateOf(false) }
    // This snapshot drives layout only. The row's onClick reads viewModel.multiSelectMode again at
    // click time.
    val multiSelect = viewModel.multiSelectMode
    LazyColumn(
        Modifier.fillMaxSize().nestedScroll(scrollBehavior.nestedScrollConnection),
        state = listState,
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, if (multiSelect) 96.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(listGroupGap),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "退出百度云") }
                // The weight gives the breadcrumb whatever width remains between the exit button
                // and the add menu, where it scrolls. Its levels go straight to navigateToLevel.
                Box(Modifier.weight(1f)) { CrumbBar("百度网盘", state.pathNames, viewModel::navigateToLevel) }
                CloudAddMenu { showCreateFolder = true }
            }
        }
        // The back-to-parent item appears only below the root.
        if (state.pathNames.isNotEmpty()) item { BackToParentItem(viewModel::back) }
        if (state.files.isEmpty()) item {
            Text("当前目录为空", Modifier.fillMaxWidth().padding(32.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Items are keyed by fid, which must be unique within the folder because LazyColumn
        // rejects duplicate keys.
        itemsIndexed(state.files, key = { _, file -> file.fid }) { index, file ->
            val openActions = { viewModel.openActions(file); showActionSheet.value = true }
            // In multi-select the overflow button and long press are removed, leaving the checkbox
            // and tap-to-toggle.
            ShareFileRow(
                file = file,
                onClick = {
                    when {
                        // Multi-select is checked first, so tapping a folder in that mode toggles
                        // its selection instead of opening it.
                        viewModel.multiSelectMode -> viewModel.toggleSelected(file)
                        file.isdir -> viewModel.openFolder(file)
                        else -> openActions()
                    }
                },
                onMoreClick = if (!multiSelect) openActions else null,
                onLongClick = if (!multiSelect) { { viewModel.enterMultiSelect(file) } } else null,
                selected = file in viewModel.selected,
                multiSelectMode = multiSelect,
                shape = listGroupShape(index, state.files.size),
                modifier = Modifier.animateItem(),
            )
        }
    }
    if (showCreateFolder) {
        // The dialog is closed before createFolder is called.
        CreateFolderDialog({ showCreateFolder = false }) { showCreateFolder = false; viewModel.createFolder(it) }
    }
}

/** 移动步骤：逐层选目标文件夹（[BaiduCloudViewModel.moveUiState]），把 [itemLabel] 所指的项移到那里。 */
@Composable
internal fun BaiduMoveStep(itemLabel: String, viewModel: BaiduCloudViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // Move targets come from moveUiState, which is separate from the browsing state, so picking a
    // target leaves the main list where it was.
    val state by viewModel.moveUiState.collectAsState()
    val loaded = state as? BaiduCloudUiState.Loaded
    // LaunchedEffect(Unit) runs each time the step enters composition, so every opening starts
    // again from the root.
    LaunchedEffect(Unit) { viewModel.openMoveRoot() }
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("移动到", itemLabel, onBack)
        CrumbBar("根目录", loaded?.pathNames.orEmpty(), viewModel::moveNavigateToLevel)
        if (loaded?.pathNames?.isNotEmpty() == true) BackToParentItem(viewModel::moveBack)
        // Only folders are offered as targets.
        val folders = loaded?.files.orEmpty().filter { it.isdir }
        when (val s = state) {
            is BaiduCloudUiState.Loading -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) { IxsaNexLoading() }
            is BaiduCloudUiState.Error -> Text(s.message, Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            is BaiduCloudUiState.Loaded -> LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 240.dp),
                verticalArrangement = Arrangement.spacedBy(listGroupGap),
            ) {
                items(folders.size, key = { folders[it].fid }) { MoveSheetItemContent(folders, viewModel)(this, it) }
            }
        }
        // The button is enabled only while a folder is loaded and no operation is running. It
        // calls moveHere and then onDone immediately, and its label names the last path segment or
        // the root.
        Button(
            onClick = { viewModel.moveHere(); onDone() },
            enabled = loaded != null && !viewModel.isOperating,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp),
        ) { Text("移动到此处（${loaded?.pathNames?.lastOrNull() ?: "根目录"}）") }
    }
}
