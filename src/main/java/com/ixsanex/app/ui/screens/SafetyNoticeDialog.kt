/*
 * Shows a notice dialog until the user accepts it, and stores that acceptance in private
 * SharedPreferences. SafetyNoticeDialog reads the flag once through isAcknowledged to set its
 * starting visibility. A two-second countdown in a LaunchedEffect blocks both the confirm button
 * and outside dismissal, and closing the dialog calls acknowledge. The secondary button copies the
 * shown URL through copyUrl without closing the dialog. All shown text and the preference key come
 * from TextCipher fields.
 */
package com.ixsanex.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixsanex.app.util.TextCipher
import kotlinx.coroutines.delay

/**
 * 首次启动强制显示的社区提示弹窗。
 *
 * - 确认后不再显示（标记在 SharedPreferences）
 * - 必须倒计时 2 秒后才能点击确认按钮
 * - 可复制交流反馈地址
 */
@Composable
fun SafetyNoticeDialog() {
    val context = LocalContext.current
    // remember 跨重组保留；state 控制是否展示
    var visible by remember { mutableStateOf(!isAcknowledged(context)) }
    // The countdown starts at 2; the effect lowers it to 1 after one second and to 0 after two,
    // which unlocks confirmation.
    var seconds by remember { mutableIntStateOf(2) }

    // This effect is declared before the early return, so the countdown also runs when the dialog
    // is not shown.
    LaunchedEffect(Unit) {
        // 每秒-1，直到归零
        while (seconds > 0) {
            delay(1000)
            seconds -= 1
        }
    }

    // visible only ever changes to false, so the dialog does not come back in this composition
    // even if saving the flag failed.
    if (!visible) return

    AlertDialog(
        onDismissRequest = {
            // 倒计时归零后允许点外部/返回键关闭
            if (seconds <= 0) {
                // Hiding and saving happen together, as on the confirm button; before zero, back
                // presses and outside taps are ignored.
                visible = false
                acknowledge(context)
            }
        },
        confirmButton = {
            Button(
                enabled = seconds <= 0,
                onClick = {
                    visible = false
                    acknowledge(context)
                }
            ) {
                // dCountdown serves as a template where each "%d" is replaced by the remaining
                // seconds, for example 2 and then 1.
                Text(
                    if (seconds > 0) "${TextCipher.dCountdown.replace("%d", seconds.toString())}"
                    else TextCipher.dBtn
                )
            }
        },
        dismissButton = {
            TextButton(onClick = {
                copyUrl(context)
            }) { Text(TextCipher.dSecondary) }
        },
        icon = { Icon(Icons.Filled.Info, null) },
        title = { Text(TextCipher.dTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // 多行文字用 \r\n 分隔，把整段拆开渲染
                val body = TextCipher.dBody.replace("\r\n", "\n")
                for (line in body.split("\n")) {
                    // Blank pieces, such as those left between consecutive separators, are
                    // skipped; spacedBy handles the gaps instead.
                    if (line.isNotBlank()) {
                        Text(line, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // URL 放一块加粗显示
                Text(
                    TextCipher.dUrl,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    )
}

/**
 * Any exception while reading preferences yields false, so the dialog is shown rather than
 * skipped.
 */
private fun isAcknowledged(context: Context): Boolean = runCatching {
    context.getSharedPreferences("ixsanex_settings", Context.MODE_PRIVATE)
        .getBoolean(TextCipher.pNoticeFlag, false)
}.getOrDefault(false)

private fun acknowledge(context: Context) {
    // Failures are swallowed here, so a failed write only means the stored flag stays unset and
    // isAcknowledged returns false next time.
    runCatching {
        context.getSharedPreferences("ixsanex_settings", Context.MODE_PRIVATE)
            .edit().putBoolean(TextCipher.pNoticeFlag, true).apply()
    }
}

private fun copyUrl(context: Context) {
    runCatching {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val url = TextCipher.dUrl
        // The URL is used as both the clip label and its text; the toast appears only if the
        // clipboard calls did not throw.
        cm.setPrimaryClip(android.content.ClipData.newPlainText(url, url))
        Toast.makeText(context, TextCipher.dCopied, Toast.LENGTH_SHORT).show()
    }
}
