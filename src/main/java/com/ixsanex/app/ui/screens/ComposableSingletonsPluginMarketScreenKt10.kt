/*
 * Holds one shared composable lambda that shows "取消" (Cancel) in a RowScope slot, the receiver
 * type a Material button gives its content.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt10 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = 2023801739,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "取消")
        }
    )
}
