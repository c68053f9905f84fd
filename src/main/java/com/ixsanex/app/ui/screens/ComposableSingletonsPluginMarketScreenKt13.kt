/*
 * Holds one shared composable lambda that shows "安装" (Install) as RowScope content, and hands out
 * the same object on every read because the text never changes.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt13 {
    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = 2078808379,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "安装")
        }
    )

}
