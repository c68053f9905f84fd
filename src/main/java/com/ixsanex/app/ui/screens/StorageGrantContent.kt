/*
 * Builds the inside of a storage-permission button: a folder icon, a small gap, and a label chosen
 * by the kind of grant needed.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Declared on RowScope, so it can only be placed inside a Row-like scope such as a Button's
 * content, where its children lay out in a line.
 */
@Composable
internal fun RowScope.StorageGrantContent(needAllFiles: Boolean) {
    // contentDescription is null because the text beside the icon already names the action.
    Icon(
        Icons.Outlined.FolderOpen, contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    // A 6dp gap separates the 16dp icon from the label.
    Spacer(Modifier.width(6.dp))
    // When needAllFiles is true, the label points the user to all-files access; otherwise it asks
    // for the ordinary storage permission.
    Text(if (needAllFiles) "去开启「所有文件访问」" else "授予存储权限")
}
