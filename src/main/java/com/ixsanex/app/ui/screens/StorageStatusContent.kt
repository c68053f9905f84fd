/*
 * Shows the download directory and the storage-permission state, and offers a permission button
 * only while storage is blocked. The caller computes all three flags and this code only reads
 * them. When picking the message, needAllFiles is checked before needLegacyStorage.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun AnimatedVisibilityScope.StorageStatusContent(
    needAllFiles: Boolean,
    needLegacyStorage: Boolean,
    storageBlocked: Boolean,
    context: Context,
    storagePermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    downloadDir: State<File?>,
) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Shows a placeholder until the directory state holds a file.
        Text(
            "下载目录：${downloadDir.value?.absolutePath ?: "解析中…"}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The message follows the need flags in order, while the error colour follows
        // storageBlocked alone.
        Text(
            text = when {
                needAllFiles -> "存储权限：「所有文件访问」未授权，现在只能下到应用私有目录（Android 11+ 的文件管理器也看不到那里）"
                needLegacyStorage -> "存储权限：还没授予存储权限，现在只能下到应用私有目录"
                else -> "存储权限：已就绪，引擎可直接写进上面的真实目录"
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (storageBlocked) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (storageBlocked) {
            // needAllFiles picks both the permission request and the button label below.
            TextButton(onClick = {
                requestStoragePermission(needAllFiles, context, storagePermLauncher)
            }) {
                StoragePermissionButtonLabel(needAllFiles)
            }
        }
    }
}
