/*
 * Renders the available-update card at a given index of a lazy list. The card is marked busy while
 * its installedId is in the shared applying set, and UpdateEntryCard receives a remembered apply
 * action.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixsanex.app.data.plugin.PluginUpdateChecker

class UpdateItemContent(
    private val items: List<PluginUpdateChecker.Available>,
    private val applyUpdate: (PluginUpdateChecker.Available) -> Unit,
    private val applyingIdsState: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val update = items[index]
        // Reading the state's value here recomposes the card whenever the applying set changes.
        val busy = applyingIdsState.value.contains(update.installedId)
        // The action is rebuilt only when applyUpdate or this update changes.
        val onApply = remember(applyUpdate, update) { ApplyUpdateAction(applyUpdate, update) }
        UpdateEntryCard(
            update,
            busy,
            onApply,
        )
    }
}
