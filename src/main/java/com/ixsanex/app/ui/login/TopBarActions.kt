/*
 * Top-bar help button that opens the tutorial by setting showTutorial to true.
 */
package com.ixsanex.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TopBarActions(
    showTutorial: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    isSendingSms: MutableState<Boolean>
) {
    // Disabled while isSaving or isSendingSms is true, so the tutorial cannot be opened during a
    // running login or SMS request.
    IconButton(onClick = { showTutorial.value = true }, enabled = !(isSaving.value || isSendingSms.value)) {
        Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = null)
    }
}
