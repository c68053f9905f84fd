/*
 * Posts the phone number, SMS code and verification token to the account sign-in endpoint with the
 * device, checks the response, and parses tokens from it.
 */
package com.ixsanex.app.data.network

import org.json.JSONObject

/**
 * Signs in with the SMS verification token to get a GuangYa token set.
 */
internal class SmsSignInTask(
    private val phoneNumber: String,
    private val verificationToken: String,
    private val code: String,
    private val device: GuangYaDevice,
    private val api: GuangYaApi
) {
    suspend operator fun invoke(): GuangYaTokens {
        val body = JSONObject()
            .put("client_id", "YOUR_CLIENT_ID")
            .put("username", phoneNumber)
            .put("verification_code", code)
            .put("verification_token", verificationToken)
        val json = api.executeJson(
            api.accountRequest("https://account.guangyapan.com/v1/auth/signin", body.toString(), device).build()
        )
        // The success check runs before parseTokens, so a rejected code reports the expired-code
        // message rather than a parse result.
        api.ensureAccountSuccess(json, "短信验证码错误或已过期，请重新获取")
        return api.parseTokens(json)
    }
}
