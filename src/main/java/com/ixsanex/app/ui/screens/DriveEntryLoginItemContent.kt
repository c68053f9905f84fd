/*
 * Renders the drive entry at a lazy-list index as a card that gets onLogin as its click and null
 * where onMoreClick would go.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DriveEntryLoginItemContent(private val items: List<DriveEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        DriveAccountCard(item.account, item.quota, item.onLogin, null)
    }
}
