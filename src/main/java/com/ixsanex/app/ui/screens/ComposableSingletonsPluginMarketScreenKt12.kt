/*
 * Holds one shared composable lambda that draws a back-arrow icon with the accessibility label
 * "返回" (Back), for a slot that takes a plain composable with no receiver.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsPluginMarketScreenKt12 {

    // Compose 缓存的 lambda（Compose 编译器机制）。
    val lambda = composableLambdaInstance(
        key = 652396176,
        tracked = false,
        block = @Composable {
            // The AutoMirrored arrow flips in right-to-left layouts, so it keeps pointing toward
            // the start edge.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回"
            )
        }
    )

}
