/*
 * Builds the body of the plugin code editor as a lambda that takes its host's padding, showing a
 * metadata line, a numbered source editor, the validation report and the action buttons. All state
 * lives in MutableState holders owned by the caller. The editor writes text, validateScript
 * receives report, validating and validatedText, and savePlugin receives the busy flag. Save is
 * enabled only after a successful report that the caller does not mark stale, so the expected
 * order is edit, validate, then save.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixsanex.app.data.plugin.PluginIds
import com.ixsanex.app.data.plugin.PluginRepository
import com.ixsanex.app.data.plugin.PluginRuntime
import com.ixsanex.app.ui.components.IxsaNexWavyLoading
import dev.sollemex.plugin.js.JsScriptValidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 代码编辑器主内容：顶部元数据信息、BasicTextField + 行号、校验报告、底部按钮栏、保存状态流转。
 */
@Composable
internal fun PluginEditorScreenContent(
    stale: Boolean,
    initialPluginId: String,
    scope: CoroutineScope,
    meta: PluginIds.SelfReportedMeta,
    repository: PluginRepository,
    runtime: PluginRuntime,
    text: MutableState<String>,
    report: MutableState<JsScriptValidator.Report?>,
    validating: MutableState<Boolean>,
    validatedText: MutableState<String?>,
    busy: MutableState<Boolean>,
    showTemplateDialog: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { padding ->
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
    ) {
        // 顶部元数据行
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The line count is the number of newline characters plus one, so empty text shows 1
            // line and "a\nb" shows 2 lines and 3 characters. It is recounted on every
            // recomposition, which means on every keystroke.
            Text(
                text = "行 ${text.value.count { it == '\n' } + 1} · ${text.value.length} 字符",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            // The id colour has three cases: an undeclared id stays neutral, an id accepted by
            // PluginIds.isValid is shown in primary, and any other declared id is shown in the
            // error colour.
            val tint = when {
                meta.id == null -> MaterialTheme.colorScheme.onSurfaceVariant
                PluginIds.isValid(meta.id) -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.error
            }
            Text(
                text = "id ${meta.id ?: "（未声明）"} · v${meta.version ?: "（未声明）"}",
                style = MaterialTheme.typography.labelSmall,
                color = tint,
            )
        }
        Spacer(Modifier.height(8.dp))

        // 编辑区（带行号）
        val scrollState = rememberScrollState()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(MaterialTheme.colorScheme.surfaceContainerLowest, RoundedCornerShape(10.dp)),
        ) {
            // Until the caller flags the source as loaded, a loading indicator takes the place of
            // the editor, so nothing can be typed into text before it is shown.
            if (!loaded.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    IxsaNexWavyLoading()
                }
            } else {
                // The gutter and the text field sit in one Row under a single vertical scroll, so
                // the line numbers move together with the code instead of scrolling on their own.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState)
                        .padding(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 行号
                    val lines = text.value.count { it == '\n' } + 1
                    // The gutter repeats the header's count as a column of numbers; for 3 lines it
                    // is "1\n2\n3". Its 12sp monospace font and 18sp line height match the text
                    // field's style, which lines up each number with its source line.
                    val gutter = (1..lines).joinToString("\n")
                    Text(
                        text = gutter,
                        modifier = Modifier.padding(end = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 18.sp,
                    )
                    // 编辑正文
                    BasicTextField(
                        value = text.value,
                        onValueChange = { nv -> text.value = nv },
                        textStyle = TextStyle(
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 18.sp,
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // The card is given plain values read from the states, so it recomposes whenever the
        // report, the validating flag or stale changes.
        ValidateReportCard(report = report.value, stale = stale, validating = validating.value)
        Spacer(Modifier.height(8.dp))

        // 底部按钮栏
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This button only sets the flag; the template dialog itself is shown by whatever code
            // reads showTemplateDialog.
            OutlinedButton(onClick = { showTemplateDialog.value = true }, modifier = Modifier.weight(1f)) {
                Text("代码模板")
            }
            // The lambda is kept across recompositions and rebuilt only when scope or runtime
            // changes. It still works on current input because it passes the state holders, not
            // their values, to validateScript.
            val validate = remember(scope, runtime) {
                { scope.launch { validateScript(text, validating, runtime, report, validatedText) }; Unit }
            }
            // The button is disabled while validating is true and while the text is empty or only
            // whitespace.
            OutlinedButton(
                onClick = validate,
                modifier = Modifier.weight(1f),
                enabled = !validating.value && text.value.isNotBlank(),
            ) { Text("立即校验") }
        }
        Spacer(Modifier.height(8.dp))

        // 保存按钮
        val canSave = !busy.value && report.value?.ok == true && !stale
        // The save action is rebuilt whenever any of these keys changes, so a new meta or plugin
        // id from the caller gives an action bound to the new values.
        val save = remember(scope, meta, repository, initialPluginId, runtime) {
            {
                // The text is copied before launching, so the save writes exactly what was on
                // screen at the click, even if the user keeps typing while the coroutine runs.
                val snapshot = text.value
                // busy is set synchronously, before the coroutine starts, so canSave turns false
                // on the next recomposition rather than only after savePlugin begins.
                busy.value = true
                scope.launch {
                    savePlugin(
                        meta = meta,
                        repository = repository,
                        text = snapshot,
                        initialPluginId = initialPluginId,
                        runtime = runtime,
                        busy = busy,
                    )
                }
                // Ends the lambda in Unit so its type is () -> Unit, not the launched Job.
                Unit
            }
        }
        // canSave requires a report whose ok is true, so a null or failed report keeps the button
        // disabled, as do busy and stale.
        Button(onClick = save, modifier = Modifier.fillMaxWidth(), enabled = canSave) {
            // The label is chosen from stale, initialPluginId, busy and report, so it changes with
            // the same states that gate the button.
            saveButtonLabel(stale = stale, initialPluginId = initialPluginId, busy = busy, report = report)
        }
        Spacer(Modifier.height(12.dp))
    }
}
