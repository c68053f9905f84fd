/*
 * Renders one file or folder as a tinted, clickable row, and formats byte counts for the row's
 * size line. The callbacks and flags the caller passes decide the row's behaviour: whether it
 * reacts to taps and long presses, whether it is highlighted, and whether a display-only checkbox
 * or an overflow button sits at the end. formatSize turns the file's size into a 1024-based label.
 */
package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.network.model.ShareFile
import com.ixsanex.app.ui.components.FileNameText
import com.ixsanex.app.ui.theme.listGroupShape

/**
 * 文件 / 文件夹行：图标、名称、大小（仅文件）。
 *
 * 多选模式下右侧显示勾选框（由 [onClick] 切换），否则有 [onMoreClick] 时显示"更多"按钮。
 * [leadingContent] 给出时替代文件图标。
 */
@Composable
fun ShareFileRow(
    file: ShareFile,
    onClick: (() -> Unit)?,
    onMoreClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    selected: Boolean = false,
    multiSelectMode: Boolean = false,
    shape: Shape = listGroupShape(0, 1),
    modifier: Modifier = Modifier,
) {
    // The modifier clips to the shape before adding the click handler, so the press ripple stays
    // inside the rounded outline.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .combinedClickable(
                enabled = onClick != null || onLongClick != null,
                onLongClick = onLongClick,
                onClick = { onClick?.invoke() },
            ),
        shape = shape,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer
        else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the caller supplies leadingContent, it replaces the icon entirely. The folder
            // and file icon tints are then not applied.
            if (leadingContent != null) leadingContent()
            else Icon(
                if (file.isdir) Icons.Outlined.Folder else Icons.Outlined.InsertDriveFile,
                contentDescription = null,
                tint = if (file.isdir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the name column take the remaining width, which keeps the trailing
            // checkbox or button at the end.
            Column(Modifier.weight(1f)) {
                FileNameText(file.fname, style = MaterialTheme.typography.bodyLarge)
                // The size line is only shown for files; folders show just their name.
                if (!file.isdir) {
                    Text(
                        formatSize(file.size),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (multiSelectMode) {
                // onCheckedChange = null makes the checkbox display-only. Toggling happens through
                // the row's onClick, which the caller wires to its own selection logic.
                Checkbox(checked = selected, onCheckedChange = null, modifier = Modifier.padding(12.dp))
            } else if (onMoreClick != null) {
                IconButton(onClick = onMoreClick) { Icon(Icons.Outlined.MoreVert, contentDescription = "更多") }
            }
        }
    }
}

/** 字节数 -> "1.5 MB" 这样的文字，1024 进位。 */
internal fun formatSize(bytes: Long): String {
    // Values under 1024, including negative ones, return whole bytes with no decimals. For
    // example, 512 gives "512 B".
    if (bytes < 1024) return "$bytes B"
    var value = bytes.toDouble()
    var unit = 0
    // The loop divides by 1024 until the value drops below 1024 or the unit index reaches 4 (TB).
    // For example, 1,572,864 becomes 1536.0 and then 1.5, with unit 2, giving "1.5 MB". Larger
    // values stay in TB, so 2048 TB prints as "2048.0 TB".
    while (value >= 1024 && unit < 4) { value /= 1024; unit++ }
    // Locale.ROOT keeps the decimal separator a dot whatever the device locale is.
    return String.format(java.util.Locale.ROOT, "%.1f %s", value, "B KB MB GB TB".split(' ')[unit])
}
