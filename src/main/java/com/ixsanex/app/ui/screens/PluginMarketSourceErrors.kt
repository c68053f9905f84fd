/*
 * Draws an error card listing the sources that failed in an update check. The header gives the
 * number of entries in report.sourceErrors. Below it, each failing source gets a line showing its
 * display name and message. Display names come from the current sources state, and reading that
 * state means the card recomposes when the source list changes.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixsanex.app.data.db.PluginSourceEntity
import com.ixsanex.app.data.plugin.PluginUpdateChecker

// 源头错报：把「哪个源哪儿拉不到」摊开给用户看。
internal class PluginMarketSourceErrors(
    private val sourcesState: State<List<PluginSourceEntity>>,
    private val report: PluginUpdateChecker.Report,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Built from id to display name on each composition. If two sources share an id, the later
        // one wins.
        val names = sourcesState.value.associate { it.id to it.displayName }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.errorContainer)
                .padding(14.dp),
        ) {
            Text(
                text = "${report.sourceErrors.size} 个源没能拉到，它们里面的插件这次没参与比对",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            // Each source id and message pair gets its own line, separated by a 4dp spacer.
            for ((sourceId, msg) in report.sourceErrors) {
                Spacer(Modifier.height(4.dp))
                // When no current source has this id, the raw id is shown instead of a name.
                val name = names[sourceId] ?: sourceId
                Text(
                    text = "· $name：$msg",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}
