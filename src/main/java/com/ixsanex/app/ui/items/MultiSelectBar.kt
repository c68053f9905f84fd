/*
 * Describes a bulk action as a label, an icon, a shared tint and a click callback, and lays a list
 * of them out in a rounded, elevated bar beside a selected-count label. The caller owns both the
 * count and the actions, and the bar only renders them and forwards clicks. Actions appear left to
 * right in list order. An empty list leaves just the count.
 */
package com.ixsanex.app.ui.items

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** 多选操作栏上的一个按钮。 */
data class MultiSelectAction(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val onClick: () -> Unit,
)

/** 多选时浮在列表底部的操作栏：已选数量 + 各操作按钮。 */
@Composable
fun MultiSelectBar(selectedCount: Int, actions: List<MultiSelectAction>) {
    /**
     * The outer 16dp padding is applied after `fillMaxWidth`, so the bar is inset from the screen
     * edges rather than touching them.
     */
    Surface(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // `weight(1f)` gives the count text all leftover width, which pushes the action
            // buttons to the right end.
            Text("已选 $selectedCount 项", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // `clickable` comes before `padding`, so the whole padded area around each icon and
            // label is the tap target.
            actions.forEach { action ->
                Column(
                    Modifier.clickable(onClick = action.onClick).padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The description is null because the label text directly below already names
                    // the action. The same tint colors both icon and label.
                    Icon(action.icon, null, tint = action.tint)
                    Text(action.label, style = MaterialTheme.typography.labelSmall, color = action.tint)
                }
            }
        }
    }
}
