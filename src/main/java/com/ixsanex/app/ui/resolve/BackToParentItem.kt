/*
 * Draws a full-width, tappable "back to parent" row with a primary-tinted arrow and a label, using
 * a group shape for list rows.
 */
package com.ixsanex.app.ui.resolve

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixsanex.app.ui.theme.listGroupShape

/** 列表顶部的"返回上一级"行。 */
@Composable
fun BackToParentItem(onClick: () -> Unit) {
    // The same shape clips the click area and draws the surface, so the ripple stays inside the
    // rounded outline.
    val shape = listGroupShape(0, 1)
    // `clip` is placed before `clickable` so that the touch feedback is cut to the shape.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(shape).clickable(onClick = onClick),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no description because the label beside it already says what the row
            // does.
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(14.dp))
            Text("返回上一级", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
