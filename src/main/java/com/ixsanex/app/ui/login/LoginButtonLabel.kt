/*
 * Renders the login button's content inside its row, choosing between two layouts from the shared
 * isSaving flag that the login helpers raise and lower.
 */
package com.ixsanex.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.LoginButtonLabel(
    isSaving: MutableState<Boolean>
) {
    // While saving, a small spinner, an 8 dp gap and a progress label appear; otherwise only the
    // login-or-register label shows, and reading the flag makes it switch as soon as it changes.
    if (isSaving.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "登录中…")
    } else {
        Text(text = "登录 / 注册")
    }
}
