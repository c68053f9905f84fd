package com.ixsanex.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.plugin.InstalledPlugin
import com.ixsanex.app.data.plugin.JsEngineProbe
import dev.sollemex.plugin.js.JsScriptPlugin

/**
 * Body of the plugins screen: a LazyColumn with these sections, in order:
 *   1. `EngineSection`     — JS engine probe
 *   2. `LeakBanner`        — shown only while the leaked count is positive
 *   3. `PluginsLabel`      — header over the installed plugins
 *   4. `EmptyPluginsHint`  — shown when nothing is installed
 *   5. `PluginRow`         — one per InstalledPlugin
 *   6. `ActionsSection`    — install actions
 */
internal class PluginsScreenContent(
    private val installed: State<List<InstalledPlugin>>,
    private val togglePlugin: (InstalledPlugin, Boolean) -> Unit,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    // EngineSection / ActionsSection args
    private val probe: MutableState<JsEngineProbe.Result?>,
    private val probing: MutableState<Boolean>,
    private val probeStepsExpanded: MutableState<Boolean>,
    private val announceProbe: MutableState<Boolean>,
    private val probeNonce: MutableState<Int>,
    // LeakBanner arg
    private val leakedCount: MutableState<Int>,
    // PluginRow args
    private val livePlugins: MutableState<List<JsScriptPlugin.Info>>,
    private val busyIds: MutableState<Set<String>>,
    private val detailId: MutableState<String?>,
    // ActionsSection args
    private val editorFor: MutableState<String?>,
    private val showEditor: MutableState<Boolean>,
    private val showPasteSheet: MutableState<Boolean>,
) {
    /**
     * Reads installed and leakedCount during composition, so a change to either rebuilds the list
     * and shows or hides the conditional items.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Item keys must be unique in the list. The fixed keys and the "plugin:" prefix keep them
        // apart, so a plugin whose id is "actions" gets the key "plugin:actions".
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 1. Engine banner
            item(key = "engine") {
                EngineSection(probe, probing, probeStepsExpanded, announceProbe, probeNonce)
            }

            // 2. Leak banner — only visible while leaked_count > 0.
            if (leakedCount.value > 0) {
                // The condition sits outside item, so the banner item is added or removed when the
                // count changes. Its content alone does not hide it.
                item(key = "leak") {
                    LeakBanner(leakedCount)
                }
            }

            // 3. Plugins label
            item(key = "label") {
                PluginsLabel(installed)
            }

            // 4. Empty hint
            if (installed.value.isEmpty()) {
                // The label item stays even when the list is empty. This hint is the only extra
                // item in that case.
                item(key = "empty") { EmptyPluginsHint() }
            }

            // 5. Plugin rows, keyed by plugin id so reordering doesn't lose row state.
            val plugins = installed.value
            // The key and content lambdas both index the same captured list, so an index always
            // matches its id. For example, id "abc" gets the key "plugin:abc".
            items(count = plugins.size, key = { idx -> "plugin:${plugins[idx].id}" }) { idx ->
                PluginRow(
                    plugin = plugins[idx],
                    togglePlugin = togglePlugin,
                    livePlugins = livePlugins,
                    busyIds = busyIds,
                    detailId = detailId,
                )
            }

            // 6. Actions section
            item(key = "actions") {
                // Gets the same announceProbe, probeStepsExpanded and probeNonce holders as
                // EngineSection, so a write from either section is seen by both.
                ActionsSection(
                    filePicker = filePicker,
                    editorFor = editorFor,
                    showEditor = showEditor,
                    showPasteSheet = showPasteSheet,
                    announceProbe = announceProbe,
                    probeStepsExpanded = probeStepsExpanded,
                    probeNonce = probeNonce,
                )
            }
        }
    }
}
