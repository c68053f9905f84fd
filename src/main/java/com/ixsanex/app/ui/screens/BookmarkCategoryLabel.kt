/*
 * Renders a bookmark's category string as a small padded label, packaged as a composable function
 * value for slots typed @Composable () -> Unit.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.db.BookmarkEntity

private class BookmarkCategoryLabel(
    private val bookmark: BookmarkEntity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text uses onSecondaryContainer, the theme colour for content drawn on a
        // secondary-container background, with 8 dp horizontal and 3 dp vertical padding.
        Text(
            text = bookmark.category,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
