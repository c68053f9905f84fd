/*
 * Posts the phone number, chosen name, SMS code and verification token to the account sign-up
 * endpoint with the device, then checks the response and parses tokens from it.
 */
package com.ixsanex.app.data.network

import org.json.JSONObject

/**
 * Creates a GuangYa account for this phone number with the given name.
 */
internal class SmsSignUpTask(
    private val phoneNumber: String,
    private val name: String,
    private val verificationToken: String,
    private val code: String,
    private val device: GuangYaDevice,
    private val api: GuangYaApi
) {
    suspend operator fun invoke(): GuangYaTokens {
        // The number goes under phone_number here, not under username as in SmsSignInTask.
        val body = JSONObject()
            .put("client_id", "YOUR_CLIENT_ID")
            .put("phone_number", phoneNumber)
            .put("name", name)
            .put("verification_code", code)
            .put("verification_token", verificationToken)
        val json = api.executeJson(
            api.accountRequest("https://account.guangyapan.com/v1/auth/signup", body.toString(), device).build()
        )
        api.ensureAccountSuccess(json, "短信验证码错误或已过期，请重新获取")
        return api.parseTokens(json)
    }
}
