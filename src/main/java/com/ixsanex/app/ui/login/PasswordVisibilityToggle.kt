/*
 * Icon button that inverts the shared passwordVisible flag on each click, so the state holder
 * decides how the password is shown.
 */
package com.ixsanex.app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityToggle(
    passwordVisible: MutableState<Boolean>
) {
    IconButton(onClick = {
        passwordVisible.value = !passwordVisible.value
    }) {
        // Icon and description both follow the current flag: true shows Visibility, false shows
        // VisibilityOff, so one click from false swaps VisibilityOff for Visibility.
        Icon(if (passwordVisible.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, contentDescription = if (passwordVisible.value) "隐藏" else "显示")
    }
}
