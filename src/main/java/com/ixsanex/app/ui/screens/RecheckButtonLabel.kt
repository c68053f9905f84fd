/*
 * Fills a recheck button's row with a refresh icon, a gap, then a label whose wording changes
 * while a probe runs.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.RecheckButtonLabel(probing: Boolean) {
    Icon(Icons.Outlined.Refresh, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // The probing flag changes only the label text; the icon is the same in both states.
    Text(if (probing) "检测中…" else "重新检测", style = MaterialTheme.typography.labelLarge)
}
