/*
 * Holds one shared LazyItemScope lambda that passes the heading "源里的插件" (Plugins in the source) to
 * MarketSectionLabel, for use as a header item in a lazy list.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt18 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = -928368432,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            MarketSectionLabel("源里的插件")
        }
    )

}
