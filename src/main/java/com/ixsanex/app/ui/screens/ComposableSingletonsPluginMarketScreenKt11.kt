/*
 * Holds one shared composable lambda showing "关闭" (Close) as RowScope content, so every caller
 * reads the same object instead of building a new lambda.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt11 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = -1685895303,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "关闭")
        }
    )

}
