/*
 * Three small Compose pieces used by the drive browsers: a dialog that asks for a new folder name,
 * a dialog that shows share text with a copy button, and the title-bar "+" dropdown. Each one
 * keeps only its own short-lived UI state, the typed name or the menu's open flag, and reports
 * results through callbacks. The caller decides when a dialog is shown and what confirming or
 * dismissing does.
 */
package com.ixsanex.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.ixsanex.app.ui.SnackbarController

/** 新建文件夹：输入名称，确认时交出去掉首尾空白的名称。 */
@Composable
fun CreateFolderDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Held with remember, so the field starts empty each time the dialog enters composition. The
    // confirm button is enabled only for a non-blank name, so "   " cannot be submitted, and "
    // docs " is passed on as "docs".
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建文件夹") },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("文件夹名称") }, singleLine = true)
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text("创建") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 分享成功：显示分享文字（链接与提取码），可复制。 */
@Composable
fun ShareResultDialog(result: String, onDismiss: () -> Unit) {
    // Read during composition so the click handler can reach the clipboard service. If
    // getSystemService returns null the safe call skips the copy, while the snackbar and onDismiss
    // still run.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("分享链接") },
        text = { SelectionContainer { Text(result) } },
        confirmButton = {
            TextButton(onClick = {
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("share", result))
                SnackbarController.show("已复制到剪贴板")
                onDismiss()
            }) { Text("复制") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 标题栏的"+"菜单。 */
@Composable
fun CloudAddMenu(onCreateFolder: () -> Unit) {
    // Set by the "+" button and cleared on an outside dismiss or on an item click.
    var expanded by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the button, so the menu opens next to it.
    Box {
        IconButton(onClick = { expanded = true }) { Icon(Icons.Outlined.Add, contentDescription = "新建") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The item closes the menu before calling onCreateFolder, so the menu is not left open
            // behind whatever the caller shows next.
            DropdownMenuItem(
                text = { Text("新建文件夹") },
                leadingIcon = { Icon(Icons.Outlined.CreateNewFolder, null) },
                onClick = { expanded = false; onCreateFolder() },
            )
        }
    }
}
