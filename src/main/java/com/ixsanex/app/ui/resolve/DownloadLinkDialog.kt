/*
 * Shows an obtained link in a selectable alert dialog with download and cancel buttons.
 */
package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** 已取得的直链：确认后交给下载页下载。 */
@Composable
fun DownloadLinkDialog(link: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("下载链接") },
        text = { SelectionContainer { Text(link, style = MaterialTheme.typography.bodySmall, maxLines = 6) } },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("下载") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
