/*
 * Shows the leak warning card as a lazy-list item, passing it the current value of the shared
 * leaked count.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LeakWarningItem(
    private val leakedCount: androidx.compose.runtime.MutableState<Int>,
) { @Composable
    fun LazyItemScope.Content() {
        LeakWarningCard(leakedCount = leakedCount.value)
    }
}
