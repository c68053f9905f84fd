/*
 * Records one source in pendingRemove when invoked. It deletes nothing itself and leaves the
 * removal to whatever reads that state.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.ixsanex.app.data.db.PluginSourceEntity

private class RequestRemoveAction(
    private val source: PluginSourceEntity,
    private val pendingRemove: MutableState<PluginSourceEntity?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemove.value = source
    }
}
