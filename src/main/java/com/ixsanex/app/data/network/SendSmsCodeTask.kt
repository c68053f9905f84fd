package com.ixsanex.app.data.network

import org.json.JSONObject

/**
 * Obtains a captcha token for SMS sending, then requests the SMS code.
 *
 * It retries the captcha verification step up to 2 times when the captcha is rejected.
 */
internal class SendSmsCodeTask(
    private val phoneNumber: String,
    private val device: GuangYaDevice,
    private val api: GuangYaApi
) {
    suspend operator fun invoke(): GuangYaSmsChallenge {
        val body = JSONObject().put("phone_number", phoneNumber)
        var captcha = api.initCaptcha(device, body, "POST:/v1/auth/verification")
        // A non-blank url stops the flow before any SMS request is sent. The same check repeats
        // after each new captcha.
        if (captcha.url.isNullOrBlank().not()) {
            throw IllegalStateException("光鸭需要网页人机验证，请稍后重试或改用账号密码登录")
        }
        var attempts = 0
        var challenge: GuangYaSmsChallenge? = null
        // At most three send attempts, each retry after a fresh captcha. A third CaptchaException
        // raises an error, and other exceptions propagate at once.
        while (challenge == null) {
            try {
                challenge = api.doSendSmsCode(phoneNumber, captcha.token, device)
            } catch (captchaError: GuangYaApi.CaptchaException) {
                if (attempts >= 2) error("光鸭安全验证未通过，请重试或改用账号密码登录")
                attempts += 1
                captcha = api.initCaptcha(device, body, "POST:/v1/auth/verification")
                if (captcha.url.isNullOrBlank().not()) {
                    throw IllegalStateException("光鸭需要网页人机验证，请稍后重试或改用账号密码登录")
                }
            }
        }
        return challenge
    }
}
