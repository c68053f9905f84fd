/*
 * Draws a horizontally scrolling row that starts with the root label and continues with each path
 * name, with an arrow before every entry after the root. Each entry is a text button that passes
 * its depth to onNavigate.
 */
package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * 面包屑：[rootLabel] / pathNames…，点击某一级调用 [onNavigate]，参数为该级的层数：
 * 根为 0，pathNames[i] 为 i + 1（即保留前几级路径）。最后一级是当前目录，不可点。
 */
@Composable
fun CrumbBar(rootLabel: String, pathNames: List<String>, onNavigate: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        (listOf(rootLabel) + pathNames).forEachIndexed { level, name ->
            if (level > 0) {
                // The arrow goes before every entry except the root, so n path names produce n
                // arrows.
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A button is enabled only when level < pathNames.size, so the last entry (the current
            // folder) is disabled. With two path names, levels 0 and 1 can be clicked and level 2
            // cannot. With no path names, only the root shows, and it is disabled.
            TextButton(onClick = { onNavigate(level) }, enabled = level < pathNames.size) {
                Text(name, maxLines = 1)
            }
        }
    }
}
