/*
 * Checks the code locally, posts it with the verification id to the account verify endpoint, and
 * returns the verification_token from the response.
 */
package com.ixsanex.app.data.network

import org.json.JSONObject

/**
 * Verifies the SMS code and obtains a verification token.
 */
internal class VerifySmsCodeTask(
    private val verificationId: String,
    private val code: String,
    private val device: GuangYaDevice,
    private val api: GuangYaApi
) {
    suspend operator fun invoke(): String {
        // Only 4 to 8 ASCII digits pass, so "12345" is sent while "123" or "12a4" fails before any
        // request.
        if (code.matches(Regex("^[0-9]{4,8}$")).not()) error("短信验证码错误或已过期，请重新获取")
        val body = JSONObject()
            .put("client_id", "YOUR_CLIENT_ID")
            .put("verification_id", verificationId)
            .put("verification_code", code)
        val json = api.executeJson(
            api.accountRequest(
                "https://account.guangyapan.com/v1/auth/verification/verify",
                body.toString(),
                device
            ).build()
        )
        api.ensureAccountSuccess(json, "短信验证码错误或已过期，请重新获取")
        // A blank token counts as failure and gives the same message.
        return api.accountString(json, "verification_token").ifBlank { error("短信验证码错误或已过期，请重新获取") }
    }
}
