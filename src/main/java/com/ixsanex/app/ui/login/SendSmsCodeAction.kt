/*
 * Requests an SMS code for the trimmed phone number through the view model and writes the outcome
 * into Compose states shared with the login screen. Only one of the two result branches runs, and
 * the sending flag is lowered after either one.
 */
package com.ixsanex.app.ui.login

import androidx.compose.runtime.MutableState
import com.ixsanex.app.ui.SnackbarController
import com.ixsanex.app.ui.viewmodel.GuangYaAccountViewModel

internal class SendSmsCodeAction(
    private val viewModel: GuangYaAccountViewModel,
    private val isSendingSms: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val phone: MutableState<String>,
    private val verificationId: MutableState<String>,
    private val isExistingUser: MutableState<Boolean>,
    private val countdown: MutableState<Int>,
) {
    suspend fun send() {
        isSendingSms.value = true
        error.value = null
        when (
            val result =
                viewModel.sendSms(
                    phone.value.trim(),
                )
        ) {
            is GuangYaAccountViewModel.GuangYaSmsResult.Success -> {
                verificationId.value = result.verificationId
                isExistingUser.value = result.isUser
                // Any positive value switches SendSmsButtonContent to its seconds-left label; this
                // class only sets the starting value.
                countdown.value = 60
                SnackbarController.show("验证码已发送")
            }

            is GuangYaAccountViewModel.GuangYaSmsResult.Failure -> {
                error.value = result.message
            }
        }
        isSendingSms.value = false
    }
}
