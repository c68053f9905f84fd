/*
 * Validates the editor text under a progress flag, publishing the report and remembering which
 * text passed.
 */
package com.ixsanex.app.ui.screens

import androidx.compose.runtime.MutableState
import dev.sollemex.plugin.js.JsScriptValidator

/**
 * 对编辑器里的 [script] 执行逐项校验，结果写入 [reportState]；
 * 仅当整体 ok 时把校验过的脚本存入 [validatedText]。
 */
suspend fun validateScript(
    validate: suspend (String) -> JsScriptValidator.Report,
    validating: MutableState<Boolean>,
    script: MutableState<String>,
    reportState: MutableState<JsScriptValidator.Report?>,
    validatedText: MutableState<String?>,
) {
    validating.value = true
    // The text is captured before suspending so validatedText holds exactly the checked text, even
    // if the editor changes during validation.
    val text = script.value
    val report = validate(text)
    reportState.value = report
    validatedText.value = if (report.ok) text else null
    validating.value = false
}
