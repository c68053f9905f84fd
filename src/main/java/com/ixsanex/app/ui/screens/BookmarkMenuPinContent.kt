/*
 * Builds the row content of a menu entry that toggles whether a bookmark is pinned to the home
 * screen. The icon and the text both branch on bookmark.homePinned. A pinned bookmark shows a
 * remove icon with "从主页移除" (remove from home page). An unpinned one shows an add-to-home icon with
 * "添加到主页" (add to home page).
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddToHomeScreen
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.db.BookmarkEntity

private class BookmarkMenuPinContent(
    private val bookmark: BookmarkEntity
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // contentDescription is null because the text beside it already names the action.
        Icon(
            imageVector = if (bookmark.homePinned) Icons.Outlined.RemoveCircleOutline else Icons.Outlined.AddToHomeScreen,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        // As RowScope content, the 18 dp icon, this 8 dp gap and the text lay out in a row.
        Spacer(Modifier.width(8.dp))
        Text(if (bookmark.homePinned) "从主页移除" else "添加到主页")
    }
}
