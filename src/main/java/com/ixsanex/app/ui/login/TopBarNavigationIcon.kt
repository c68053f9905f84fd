/*
 * Top-bar back arrow that stays enabled at all times and instead checks the busy flags inside its
 * click handler, unlike the help button.
 */
package com.ixsanex.app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TopBarNavigationIcon(
    onBack: () -> Unit,
    isSaving: MutableState<Boolean>,
    isSendingSms: MutableState<Boolean>
) {
    // Going back is ignored while a login or SMS request is running
    IconButton(onClick = { if (!(isSaving.value || isSendingSms.value)) onBack() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
