/*
 * Renders the developer-menu part of the settings screen as one Compose column: an ignore-SSL
 * switch row, an update check, a connection-count diagnosis with an optional URL field, a
 * concurrent-task diagnosis, and a button that opens the diagnosis-result dialog. The class keeps
 * no state of its own. Every toggle, input and dialog flag lives in MutableState objects passed in
 * by the caller and is read or written through the small private helpers at the end of the file,
 * so the caller recomposes from the same values. Each button first sets showDevMenu to false, then
 * starts its work on the supplied CoroutineScope.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixsanex.app.data.network.HttpClients
import com.ixsanex.app.data.prefs.SettingsRepository
import com.ixsanex.app.data.update.UpdateChecker
import com.ixsanex.app.ui.SnackbarController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 设置页中的开发者菜单内容：忽略 SSL 证书开关、检查更新、连接数诊断与并发任务诊断。
 */
class SettingsScreenContent(
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
    private val diagRunning: Boolean,
    private val onConnectionDiagnose: suspend (String?) -> Unit,
    private val onConcurrentDiagnose: suspend () -> Unit,
    private val ignoreSsl: MutableState<Boolean>,
    private val showDevMenu: MutableState<Boolean>,
    private val updateRelease: MutableState<UpdateChecker.Release?>,
    private val diagUrlInput: MutableState<String>,
    private val diagStatus: MutableState<String?>,
    private val diagResult: MutableState<String?>,
    private val showDiagResultDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
            // The lambda is kept across recompositions and rebuilt only when settingsRepo changes.
            // It reads ignoreSsl each time it runs, so it always sees the current value rather
            // than one captured when it was created.
            val toggleIgnoreSsl = remember(settingsRepo) {
                {
                    // The state is flipped first so the three following calls all read the new
                    // value. For example, false becomes true, then the repository stores true,
                    // HttpClients gets true and the snackbar shows the enabled message.
                    setIgnoreSslFlag(ignoreSsl, !isIgnoreSsl(ignoreSsl))
                    // The stored preference and the live HttpClients flag are both set from the
                    // same new value in one click, so they match the switch.
                    settingsRepo.setIgnoreSslCert(isIgnoreSsl(ignoreSsl))
                    HttpClients.setIgnoreSsl(isIgnoreSsl(ignoreSsl))
                    SnackbarController.show(
                        if (isIgnoreSsl(ignoreSsl)) "已忽略 SSL 证书校验（抓包模式）"
                        else "已恢复 SSL 证书校验"
                    )
                }
            }
            // The interaction source is remembered so the ripple's press state survives
            // recomposition.
            val source = remember { MutableInteractionSource() }
            Column {
                // 整行可点击，切换忽略 SSL 证书
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .combinedClickable(
                            interactionSource = source,
                            indication = ripple(bounded = true),
                            onClick = toggleIgnoreSsl
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column the remaining width, which keeps the Switch
                    // pinned to the row's end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("忽略 SSL 证书", fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium)
                        Text(if (isIgnoreSsl(ignoreSsl))
                                "已开启：所有网络请求不校验证书（抓包用）"
                             else "已关闭：正常校验证书",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // The Switch drops the Boolean it is handed and calls the same toggle as the
                    // row click, so either gesture flips the state exactly once.
                    Switch(checked = isIgnoreSsl(ignoreSsl), onCheckedChange = { toggleIgnoreSsl() })
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "开启后所有 API 与下载请求将忽略 SSL 证书校验，便于配合抓包调试。" +
                    "请勿在日常使用中开启，存在中间人攻击风险。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(16.dp))
                // —— 检查更新 ——
                Button(
                    onClick = {
                        setShowDevMenu(showDevMenu, false)
                        scope.launch {
                            // The shared updateRelease state is the target of this load, so the
                            // caller sees whatever it writes.
                            loadUpdateRelease(updateRelease)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { checkUpdateButtonLabel() }
                Spacer(Modifier.height(12.dp))
                // —— 连接数诊断 ——
                OutlinedTextField(
                    value = diagUrlOf(diagUrlInput),
                    onValueChange = { setDiagUrl(diagUrlInput, it.trim()) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall,
                    label = { urlFieldLabel() },
                    placeholder = { urlFieldPlaceholder() },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        setShowDevMenu(showDevMenu, false)
                        if (!diagRunning) {
                            // diagRunning is a constructor value, not state, so this instance
                            // never sees it change. The button is re-enabled only when the caller
                            // builds a new instance with an updated flag. The onClick check
                            // repeats the enabled guard.
                            scope.launch {
                                runConnectionDiagnose(onConnectionDiagnose, diagUrlInput)
                            }
                            // The snackbar appears as soon as the coroutine is launched, not when
                            // it finishes, because launch returns immediately.
                            SnackbarController.show("连接数诊断已开始（约 1 分钟），跑完会提示")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !diagRunning
                ) {
                    // The URL input state is passed along, so the label can depend on what the
                    // user typed.
                    DiagRunButtonText(diagRunning, diagUrlInput)
                }
                // The status line and its spacer are emitted only when diagStatus is non-null, so
                // an empty status leaves no gap.
                diagStatusOf(diagStatus)?.let { status ->
                    Spacer(Modifier.height(6.dp))
                    // The color is chosen by prefix: a status starting with ❌ uses the error
                    // color, and any other uses primary.
                    Text(
                        status,
                        color = if (status.startsWith("❌")) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(6.dp))
                // —— 并发诊断 ——
                Button(
                    onClick = {
                        setShowDevMenu(showDevMenu, false)
                        if (!diagRunning) {
                            scope.launch {
                                // This works like the connection diagnosis above but passes no
                                // URL, so the blank or typed field does not affect it.
                                runConcurrentDiagnose(onConcurrentDiagnose)
                            }
                            SnackbarController.show("并发任务诊断已开始（约 1 分钟），跑完会提示")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !diagRunning
                ) {
                    ConcurrentDiagButtonText(diagRunning)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "并发任务诊断看「多开任务能不能叠加速度」。注意：本扫描固定每任务连接数，任务数增加时**总连接数也在增加**；" +
                    "判读会同时对照两者——增益与连接数同步＝提速来自连接；连接数涨而吞吐不动＝限速按 IP/账户（换来源才有用）。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(6.dp))
                // —— 查看诊断结果详情 ——
                Button(
                    onClick = {
                        setShowDevMenu(showDevMenu, false)
                        setShowDiagResultDialog(showDiagResultDialog, true)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = diagResultOf(diagResult) != null
                ) {
                    // The button is enabled only while diagResult is non-null. It only sets the
                    // dialog flag, and nothing in this file renders the dialog.
                    DiagResultButtonText(diagResult)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "只改连接数、每档只跑 15 秒即取消，不会下完整个文件。结果用于判断服务器是「每连接限速」还是「按 IP 聚合限速」还是「对并发有惩罚」。结果会同时落到文件与日志里。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
    }
}

/**
 * These helpers are thin reads and writes of MutableState.value. A write makes Compose recompose
 * any reader of that state.
 */
private fun isIgnoreSsl(state: MutableState<Boolean>): Boolean = state.value

/**
 * Callers pass the negated current value, so this write always toggles.
 */
private fun setIgnoreSslFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Every button calls this with false, so starting any action closes the menu.
 */
private fun setShowDevMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setShowDiagResultDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The result button's enabled flag depends on this being null or not; an empty string still counts
 * as a result.
 */
private fun diagResultOf(state: MutableState<String?>): String? = state.value

private fun diagUrlOf(state: MutableState<String>): String = state.value

/**
 * onValueChange passes trimmed text, so leading and trailing spaces never reach diagUrlInput, and
 * " x " is stored as "x".
 */
private fun setDiagUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * A null value means no status line is shown.
 */
private fun diagStatusOf(state: MutableState<String?>): String? = state.value

/**
 * Fixed-text label composables keep the long strings out of the layout code above.
 */
@Composable
private fun checkUpdateButtonLabel() {
    Text("检查更新（预览更新弹窗）")
}

@Composable
private fun urlFieldLabel() {
    Text("诊断用直链（可选）")
}

@Composable
private fun urlFieldPlaceholder() {
    Text("留空则用最近的下载任务")
}
