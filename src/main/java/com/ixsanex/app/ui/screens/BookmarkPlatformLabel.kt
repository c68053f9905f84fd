/*
 * Renders a bookmark's platform as a small padded label, turning the stored platform value into
 * display text through bookmarkPlatformLabel before showing it.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.db.BookmarkEntity

private class BookmarkPlatformLabel(
    private val bookmark: BookmarkEntity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Padding and style match the category label, but the text colour here is
        // onPrimaryContainer.
        Text(
            text = bookmarkPlatformLabel(bookmark.platform),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
