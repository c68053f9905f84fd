/*
 * Holds one shared LazyItemScope lambda that passes the heading "插件更新" (Plugin updates) to
 * MarketSectionLabel, for use as a header item in a lazy list.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt17 {

    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = -2115345774,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            MarketSectionLabel("插件更新")
        }
    )

}
