/*
 * Holds one shared LazyItemScope lambda with the empty-state text shown when no plugin source is
 * enabled, styled like the message in ComposableSingletonsPluginMarketScreenKt15.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The text asks the user to enable or add a source above so that its plugins get listed here. Its
 * bodyMedium style, muted colour and 4.dp vertical padding match the no-sources message.
 */
object ComposableSingletonsPluginMarketScreenKt19 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = -2135355530,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                text = "没有启用的插件源。在上面启用或添加一个源，这里就会列出它的插件。",
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )

}
