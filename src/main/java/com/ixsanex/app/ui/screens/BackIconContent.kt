/*
 * Wraps a back-arrow icon button as a composable function value, so it fits any slot typed
 * @Composable () -> Unit; a tap calls the supplied onBack callback.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackIconContent(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack, content = {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回"
            )
        })
    }
}
