/*
 * Renders the drive entry at a lazy-list index as an account card wired to its quota and click
 * handlers.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DriveEntryItemContent(private val items: List<DriveEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        DriveAccountCard(item.account, item.quota, item.onClick, item.onMoreClick)
    }
}
