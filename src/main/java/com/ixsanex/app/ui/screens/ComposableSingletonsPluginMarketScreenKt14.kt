/*
 * Holds one shared RowScope lambda showing "取消" (Cancel), the same label as
 * ComposableSingletonsPluginMarketScreenKt10 and Kt2, but as a separate instance with its own key.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt14 {

    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = -1877871367,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "取消")
        }
    )

}
