/*
 * Renders the drive account at a lazy-list index as a DriveAccountCard; an index outside items
 * throws.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DriveAccountItemContent(private val items: List<DriveAccount>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        DriveAccountCard(items[index])
    }
}
