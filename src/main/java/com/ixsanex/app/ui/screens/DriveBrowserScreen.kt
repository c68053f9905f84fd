/*
 * Two composables share a drive browser page across drives. DriveBrowserEffects handles the back
 * key, turns view-model messages into snackbars and reports new downloads. DriveBrowserScreen owns
 * four remembered panel flags and hands them to content, which sets them. It then shows each sheet
 * or dialog from those flags combined with view-model state. Panel callbacks call the view model
 * or clear the flags, so the view model and the flags together decide what is on screen.
 */
package com.ixsanex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.components.IxsaNexLoading
import com.ixsanex.app.ui.resolve.DownloadLinkDialog
import com.ixsanex.app.ui.viewmodel.DriveBrowserViewModel

/**
 * 网盘浏览器页共用的处理：返回键先退出多选，再退上级（[inFolder] 为当前在子目录中），最后 [onExit]；
 * 操作消息显示为 Snackbar；有下载加入下载页时调用 [onDownloadStarted]。
 */
@Composable
internal fun DriveBrowserEffects(
    viewModel: DriveBrowserViewModel<*, *>,
    inFolder: () -> Boolean,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit,
) {
    // The branch order matters: inside a subfolder with multi-select on, one back press only
    // leaves multi-select, a second goes up a level, and only at the top does onExit run.
    BackHandler {
        when {
            viewModel.multiSelectMode -> viewModel.exitMultiSelect()
            inFolder() -> viewModel.back()
            else -> onExit()
        }
    }
    // The message value is the key, so every new message restarts the effect, and null does
    // nothing; it is consumed after showing so it is not shown again.
    LaunchedEffect(viewModel.cloudMessage) {
        viewModel.cloudMessage?.let { SnackbarController.show(it); viewModel.consumeMessage() }
    }
    // The counter is the key, so each new value reruns the effect; the > 0 check makes 0 (for
    // example on first composition) do nothing.
    LaunchedEffect(viewModel.downloadTriggered) {
        if (viewModel.downloadTriggered > 0) {
            viewModel.consumeDownloadTriggered()
            onDownloadStarted()
        }
    }
}

/**
 * 网盘浏览器页的框架：[DriveBrowserEffects]，[content]（列表与多选栏）画在 Surface 上，
 * 它举起的面板开关（操作面板、多选的分享、移动、删除确认）由这里持有并按 ViewModel 的状态显示：
 * 单个文件的操作面板、多选的批量面板与删除确认、下载直链、分享结果与下载进度（可取消）。
 * [shareFile] / [shareSelected] 是网盘的分享调用 (是否加密, 提取码, 有效期天数)；[moveStep] 画移动步骤，
 * 参数为 (操作对象, 返回, 完成)。进度弹窗默认只在文件夹 / 多选下载时显示"正在下载"；
 * [operatingTitle] 非空时任何操作进行中都显示，标题为它。
 */
@Composable
internal fun DriveBrowserScreen(
    viewModel: DriveBrowserViewModel<*, *>,
    inFolder: () -> Boolean,
    onExit: () -> Unit,
    onDownloadStarted: () -> Unit,
    modifier: Modifier,
    shareFile: (Boolean, String, Int) -> Unit,
    shareSelected: (Boolean, String, Int) -> Unit,
    moveStep: @Composable (itemLabel: String, onBack: () -> Unit, onDone: () -> Unit) -> Unit,
    operatingTitle: String? = null,
    content: @Composable (
        showActionSheet: MutableState<Boolean>,
        showShare: MutableState<Boolean>,
        showMove: MutableState<Boolean>,
        showDeleteConfirm: MutableState<Boolean>,
    ) -> Unit,
) {
    // The flags are remembered here rather than in content, so the sheets below read the same
    // state that the list and multi-select bar write.
    val showActionSheet = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    DriveBrowserEffects(viewModel, inFolder, onExit, onDownloadStarted)

    Surface(modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        content(showActionSheet, showShare, showMove, showDeleteConfirm)
    }

    // The dialog is shown for as long as downloadLink is non-null; both buttons hand control back
    // to the view model, which clears it.
    viewModel.downloadLink?.let { link ->
        DownloadLinkDialog(link, onConfirm = { viewModel.startDownload() }, onDismiss = { viewModel.dismissDownloadDialog() })
    }
    // Both the flag and actionFile are needed; with the flag set but no actionFile, no sheet
    // appears and the flag stays true.
    val file = viewModel.actionFile
    if (showActionSheet.value && file != null) {
        FileActionSheet(
            file = file,
            isLoading = viewModel.isOperating,
            onDownload = { viewModel.downloadFile() },
            onDownloadFolder = { viewModel.downloadFolder() },
            onShare = shareFile,
            onRename = { viewModel.renameFile(it) },
            onDelete = { viewModel.deleteFile() },
            onDismiss = { showActionSheet.value = false; viewModel.dismissActions() },
            moveContent = { onBack, onDone -> moveStep(file.fname, onBack, onDone) },
        )
    }
    // 多选栏的"分享"与"移动"打开批量面板的对应步骤
    if (showShare.value || showMove.value) {
        // Either flag may have opened the batch sheet, so closing clears both.
        val close = { showShare.value = false; showMove.value = false }
        // initialStep is read from showMove, so MOVE wins if both flags are set; onDelete closes
        // this sheet before raising the separate delete confirmation.
        BatchActionSheet(
            selectedCount = viewModel.selected.size,
            isLoading = viewModel.isOperating,
            onDownload = { viewModel.downloadSelected() },
            onShare = shareSelected,
            onDelete = { close(); showDeleteConfirm.value = true },
            onDismiss = close,
            initialStep = if (showMove.value) BatchStep.MOVE else BatchStep.SHARE,
            moveContent = { onBack, onDone -> moveStep("已选 ${viewModel.selected.size} 项", onBack, onDone) },
        )
    }
    // ConfirmDeleteSheet calls onCancel right after onConfirm, so this flag drops as soon as
    // deleteSelected is called, not when it finishes.
    if (showDeleteConfirm.value) {
        ConfirmDeleteSheet(
            title = "选中的 ${viewModel.selected.size} 项",
            isLoading = viewModel.isOperating,
            onCancel = { showDeleteConfirm.value = false },
            onConfirm = { viewModel.deleteSelected() },
        )
    }
    // The share result dialog stays up until it is dismissed, which clears shareResult in the view
    // model.
    viewModel.shareResult?.let { ShareResultDialog(it) { viewModel.dismissShareResult() } }
    // 只能点"取消"关闭
    val progress = viewModel.folderProgress
    // With operatingTitle given, isOperating decides; otherwise a non-null folderProgress does.
    // Example: operatingTitle "正在移动", isOperating true and no progress give that title and
    // "正在处理，请稍候…".
    if (if (operatingTitle != null) viewModel.isOperating else progress != null) {
        // The empty onDismissRequest stops back presses and outside taps from closing the dialog.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(operatingTitle ?: "正在下载") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IxsaNexLoading(modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(progress ?: "正在处理，请稍候…", style = MaterialTheme.typography.bodyMedium)
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { viewModel.cancelDownload() }) { Text("取消") } },
        )
    }
}
