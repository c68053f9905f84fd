/*
 * Shows the engine probe card as a lazy-list item that reads five shared state holders and writes
 * back to them from its callbacks. Toggling flips the stored expansion choice, and rechecking
 * raises the announce flag and bumps the nonce.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class EngineStatusItem(
    private val probe: androidx.compose.runtime.MutableState<com.ixsanex.app.data.plugin.JsEngineProbe.Result?>,
    private val probing: androidx.compose.runtime.MutableState<Boolean>,
    private val probeStepsExpanded: androidx.compose.runtime.MutableState<Boolean?>,
    private val announceProbe: androidx.compose.runtime.MutableState<Boolean>,
    private val probeNonce: androidx.compose.runtime.MutableState<Int>,
) { @Composable
    fun LazyItemScope.Content() {
            EngineStatusCard(
                result = probe.value,
                probing = probing.value,
                expanded = probeStepsExpanded.value,
                // No explicit choice yet: the steps count as expanded when the engine is unavailable
                onToggleExpand = remember {
                    {
                        // The callbacks are remembered once but read state on each call. With no
                        // result yet, null == false is false, so cur is false and the first tap
                        // expands.
                        val cur = probeStepsExpanded.value ?: (probe.value?.available == false)
                        probeStepsExpanded.value = !cur
                    }
                },
                onRecheck = remember {
                    {
                        announceProbe.value = true
                        // The nonce gets a new value on every tap, even if the result is
                        // unchanged.
                        probeNonce.value++
                    }
                },
            )
    }
}
