/*
 * Holds one shared LazyItemScope lambda that renders the empty-state message for a lazy list item
 * when there are no plugin sources.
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
 * The message says there are no plugin sources yet and that a source is an address serving
 * plugins.json. It adds that adding a source only records the address and fetches its list,
 * without installing anything. The onSurfaceVariant colour and 4.dp vertical padding mark it as a
 * muted hint.
 */
object ComposableSingletonsPluginMarketScreenKt15 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = 1870765519,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Text(
                text = "还没有插件源。插件源就是一个放着 plugins.json 的地址 —— 添加之后只登记地址、拉取列表，不会自动装任何东西。",
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    )

}
