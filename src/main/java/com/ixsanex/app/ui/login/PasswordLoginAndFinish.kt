/*
 * Runs a password login through the view model: it raises isSaving, clears the old error, waits
 * for the result pair, then lowers isSaving before acting on the outcome.
 */
package com.ixsanex.app.ui.login

import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.GuangYaAccountViewModel

internal suspend fun passwordLoginAndFinish(
    model: GuangYaAccountViewModel,
    onSaved: () -> Unit,
    isSaving: MutableState<Boolean>,
    error: MutableState<String?>,
    account: MutableState<String>,
    password: MutableState<String>
) {
    isSaving.value = true
    error.value = null
    // Only the account is trimmed; the password is sent as typed, so spaces in it are kept.
    val (success, message) = model.login(account.value.trim(), password.value)
    isSaving.value = false
    if (success) {
        SnackbarController.show("登录成功")
        onSaved()
    } else {
        error.value = message
    }
}
