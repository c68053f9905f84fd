package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixsanex.app.data.plugin.PluginUpdateChecker
import kotlin.jvm.functions.Function4

/**
 * One available update per lazy-list index. The card shows busy while the update's installedId is
 * in the applying set.
 */
class UpdateItemContent(
    private val items: List<PluginUpdateChecker.Available>,
    private val applyUpdate: (PluginUpdateChecker.Available) -> Unit,
    private val applyingIdsState: MutableState<Set<String>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val update = items[index]
        val busy = applyingIdsState.value.contains(update.installedId)
        // Rebuilt only when applyUpdate or this update changes.
        val onApply = remember(applyUpdate, update) { ApplyUpdateAction(applyUpdate, update) }
        UpdateEntryCard(
            update,
            busy,
            onApply,
        )
    }
}
