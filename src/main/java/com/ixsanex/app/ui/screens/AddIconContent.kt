/*
 * Draws a toolbar add button that, when tapped, sets a shared boolean state to true so whoever
 * holds that state can react, such as by opening an add dialog.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class AddIconContent(
    private val showAddDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(
            onClick = remember { { showAddDialog.value = true } },
            content = {
                Icon(
                    Icons.Outlined.Add,
                    contentDescription = "添加"
                )
            }
        )
    }
}
