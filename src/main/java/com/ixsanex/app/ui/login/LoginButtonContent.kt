/*
 * Chooses the inner row of the login button from the shared isSaving flag: a small spinner, an 8
 * dp gap and an in-progress label while saving, otherwise only the plain login label.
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

internal class LoginButtonContent(
    private val isSaving: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state during composition means that flipping isSaving elsewhere recomposes
        // this content.
        if (isSaving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text("登录中…")
        } else {
            Text("登录")
        }
    }
}
