/*
 * Chooses the row content of the send-code button from two shared states, with isSendingSms taking
 * priority over countdown.
 */
package com.ixsanex.app.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendSmsButtonContent(
    private val isSendingSms: MutableState<Boolean>,
    private val countdown: MutableState<Int>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (isSendingSms.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            // A positive countdown shows the seconds left, so 60 gives "60s 后重发"; zero or a
            // negative value shows the request prompt, and maxLines keeps either label on one
            // line.
            Text(
                if (countdown.value > 0) "${countdown.value}s 后重发" else "获取验证码",
                maxLines = 1,
            )
        }
    }
}
