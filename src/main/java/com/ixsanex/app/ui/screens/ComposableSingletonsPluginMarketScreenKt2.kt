/*
 * Holds one shared RowScope lambda that shows "取消" (Cancel), so buttons that use it get the same
 * content lambda on every recomposition.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt2 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = 128335193,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "取消")
        }
    )

}
