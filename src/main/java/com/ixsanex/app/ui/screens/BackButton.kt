/*
 * Provides a back-arrow icon button that hands the click to the caller.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun BackButton(onBack: () -> Unit) {
    // The whole tap target calls onBack; navigation is left to the caller.
    IconButton(onClick = onBack) {
        // AutoMirrored flips the arrow in right-to-left layouts; the description labels it for
        // screen readers.
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回")
    }
}
