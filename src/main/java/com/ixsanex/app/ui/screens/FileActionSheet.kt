/*
 * This file holds the bottom-sheet pieces for acting on drive files. FileActionSheet keeps the
 * current step, reset per file, and gives a ModalBottomSheet content built by FileActionSheetBody
 * from that step and the callbacks. ActionMenu lists the actions as SheetAction rows. RenameStep
 * and ConfirmDeleteContent are sub-steps, each with a StepHeader whose back callback returns
 * control. ConfirmDeleteSheet wraps ConfirmDeleteContent as a standalone sheet that closes itself
 * right after confirming.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareExpire
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.components.FileNameText

/**
 * 单个文件的操作面板：菜单 → 下载 / 分享 / 移动 / 重命名 / 删除，各步骤见 [FileActionSheetBody]。
 * [moveContent] 画移动步骤，参数为 (返回菜单, 完成)。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileActionSheet(
    file: ShareFile,
    isLoading: Boolean,
    onDownload: () -> Unit,
    onDownloadFolder: () -> Unit,
    onShare: (Boolean, String, Int) -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    moveContent: @Composable (() -> Unit, () -> Unit) -> Unit,
    passcodeMode: PasscodeMode = PasscodeMode.OPTIONAL,
    expireOptions: List<Pair<String, Int>> = ShareExpire.OPTIONS,
) {
    // The step is keyed on file, so opening the sheet for a different file starts again at MENU.
    val step = remember(file) { mutableStateOf(ActionStep.MENU) }
    // skipPartiallyExpanded makes the sheet open fully expanded, not at a half height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        content = FileActionSheetBody(
            step, file, isLoading, passcodeMode, expireOptions,
            onDownload, onDownloadFolder, onShare, onRename, onDelete, onDismiss, moveContent,
        ),
    )
}

/** 操作菜单：文件夹提供"下载文件夹"（[onDownloadFolder] 非空时），文件提供"下载"。 */
@Composable
internal fun ActionMenu(
    file: ShareFile,
    onDownload: () -> Unit,
    onDownloadFolder: (() -> Unit)?,
    onShare: () -> Unit,
    onMove: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Row(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon follows isdir, but which download row appears below does not.
            Icon(
                if (file.isdir) Icons.Outlined.Folder else Icons.Outlined.InsertDriveFile, null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            FileNameText(file.fname, style = MaterialTheme.typography.titleMedium)
        }
        // The choice rests only on whether onDownloadFolder is null, so a folder given a null
        // callback still gets the plain "下载" row.
        if (onDownloadFolder != null) SheetAction(Icons.Outlined.Download, "下载文件夹", onClick = onDownloadFolder)
        else SheetAction(Icons.Outlined.Download, "下载", onClick = onDownload)
        SheetAction(Icons.Outlined.Share, "分享", onClick = onShare)
        SheetAction(Icons.Outlined.DriveFileMove, "移动", onClick = onMove)
        SheetAction(Icons.Outlined.Edit, "重命名", onClick = onRename)
        // The error color is passed as the tint, so the label and icon both show delete as
        // destructive.
        SheetAction(Icons.Outlined.Delete, "删除", MaterialTheme.colorScheme.error, onDelete)
    }
}

/** 面板菜单中的一行。 */
@Composable
internal fun SheetAction(icon: ImageVector, label: String, tint: Color = MaterialTheme.colorScheme.onSurface, onClick: () -> Unit) {
    // clickable comes before padding in the modifier chain, so the click area includes the
    // horizontal padding; the transparent container lets the sheet background show through.
    ListItem(
        headlineContent = { Text(label, color = tint) },
        leadingContent = { Icon(icon, null, tint = tint) },
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 8.dp),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** 重命名：输入新名称，确定后调用 [onRename] 并关闭面板。 */
@Composable
internal fun RenameStep(
    file: ShareFile,
    operating: Boolean,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // The field starts with the current name and resets when the file changes.
    var name by remember(file) { mutableStateOf(file.fname) }
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("重命名", file.fname, onBack)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("新名称") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when nothing is running and the trimmed name is non-blank and
        // new. Example: "a.txt " for file "a.txt" trims to the same name, so it stays disabled.
        // The trimmed name is sent, then the sheet closes without waiting for the result.
        Button(
            onClick = { onRename(name.trim()); onDismiss() },
            enabled = !operating && name.isNotBlank() && name.trim() != file.fname,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("确定") }
    }
}

/** 删除确认：[title] 是被删除的对象，如「文件名」或"选中的 3 项"。 */
@Composable
internal fun ConfirmDeleteContent(title: String, operating: Boolean, onBack: () -> Unit, onConfirm: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp)) {
        StepHeader("确认删除", title, onBack)
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cancel stays enabled while an operation runs; only the delete button is disabled.
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).height(50.dp)) { Text("取消") }
            Button(
                onClick = onConfirm,
                enabled = !operating,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.weight(1f).height(50.dp),
            ) { Text("删除") }
        }
    }
}

/** 独立的删除确认面板；确认后调用 [onConfirm] 并随即关闭（[onCancel]）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfirmDeleteSheet(title: String, isLoading: Boolean, onCancel: () -> Unit, onConfirm: () -> Unit) {
    // Swiping the sheet away or tapping outside it goes through onCancel, the same as pressing
    // cancel.
    ModalBottomSheet(onDismissRequest = onCancel, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // onCancel runs right after onConfirm, so the sheet closes as soon as deletion is
        // requested, not when it completes.
        ConfirmDeleteContent(title, isLoading, onCancel) { onConfirm(); onCancel() }
    }
}
