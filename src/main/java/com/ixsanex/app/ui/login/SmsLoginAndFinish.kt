/*
 * Runs an SMS-code login in the same order as the password helper: raise isSaving, clear error,
 * wait for the result pair, lower isSaving, then either show a success snackbar and call onSaved
 * or keep the message.
 */
package com.ixsanex.app.ui.login

import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.GuangYaAccountViewModel

internal suspend fun smsLoginAndFinish(
    model: GuangYaAccountViewModel,
    onSaved: () -> Unit,
    isSaving: MutableState<Boolean>,
    error: MutableState<String?>,
    phone: MutableState<String>,
    verificationId: MutableState<String?>,
    smsCode: MutableState<String>,
    isExistingUser: MutableState<Boolean>
) {
    isSaving.value = true
    error.value = null
    // Phone and code are trimmed; verificationId may be null and goes through unchanged with the
    // isExistingUser flag.
    val (success, message) = model.smsLogin(phone.value.trim(), verificationId.value, smsCode.value.trim(), isExistingUser.value)
    isSaving.value = false
    if (success) {
        SnackbarController.show("登录成功")
        onSaved()
    } else {
        // The message is read only on failure.
        error.value = message
    }
}
