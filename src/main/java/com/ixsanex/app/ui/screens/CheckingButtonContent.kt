/*
 * Fills the row of a check-for-updates button from two shared states: checking chooses between a
 * spinner and a refresh icon and picks the label, while checkingSource supplies the name of the
 * source being fetched. Both are read during composition, so a change made elsewhere recomposes
 * this content.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class CheckingButtonContent(
    private val checking: MutableState<Boolean>,
    private val checkingSource: MutableState<String?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (checking.value) {
            // The spinner is 18 dp like the refresh icon, so swapping them keeps the icon slot the
            // same size.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(8.dp))
        Text(
            when {
                // While checking with a source name such as "A", the label includes "A". A null
                // name falls back to the generic checking text, and checkingSource is ignored when
                // not checking.
                checking.value -> checkingSource.value?.let { "正在拉取「$it」…" } ?: "正在检查…"
                else -> "检查插件更新"
            },
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
