/*
 * Manages the single Xunlei account. signIn gets a captcha token if none is given, signs in, looks
 * up the user name, and stores the tokens, captcha and device id together. updateTokens rewrites
 * only the token pair on the stored row, and logout deletes the row.
 */
package com.ixsanex.app.data.repository

import com.ixsanex.app.data.db.XunleiAccountDao
import com.ixsanex.app.data.db.XunleiAccountEntity
import com.ixsanex.app.data.network.XunleiApi
import kotlinx.coroutines.flow.Flow

/** 迅雷账号：账号密码经 [XunleiApi] 换得 Token 后才经（加密的）[dao] 存入。 */
class XunleiAccountRepository(
    private val dao: XunleiAccountDao,
    private val api: XunleiApi,
) {
    fun observeAccount(): Flow<XunleiAccountEntity?> = dao.observeAccount()

    suspend fun getAccount(): XunleiAccountEntity? = dao.getAccount()

    /**
     * 以 [deviceId] 登录并存入账号。[captchaToken] 是验证页给出的 Token，为 null 时先向服务端取一个；
     * 服务端要求先验证时不登录，返回验证页地址。登录成功返回 null；账号密码被拒、网络错误抛出。
     */
    suspend fun signIn(username: String, password: String, deviceId: String, captchaToken: String?): String? {
        // With no captchaToken, a fresh one is requested. If it carries a non-blank url, signIn
        // returns that url at once and nothing is stored. A later call can then pass the token
        // from the verification page as captchaToken.
        val captcha = captchaToken ?: api.initCaptcha(XunleiApi.SIGN_IN_ACTION, deviceId, username)
            .also { if (it.url.isNotBlank()) return it.url }.token
        val tokens = api.signIn(username, password, deviceId, captcha)
        // The name lookup uses the new access token with the same device id and captcha. If it
        // throws, the account is still not saved.
        val name = api.getUserName(XunleiApi.Auth(tokens.accessToken, deviceId, captcha))
        dao.upsert(XunleiAccountEntity(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken,
            captchaToken = captcha, deviceId = deviceId, nickname = name))
        return null
    }

    /** 写入刷新得到的一对 Token。 */
    suspend fun updateTokens(accessToken: String, refreshToken: String) {
        val account = dao.getAccount() ?: return
        // Session token, device id and expiry are copied from the current row, so only the two
        // tokens change. With no stored account nothing is written.
        dao.replaceTokens(account.id, accessToken, refreshToken, account.sessionToken, account.deviceId, account.tokenExpiresAtSeconds)
    }

    suspend fun logout() {
        dao.getAccount()?.let { dao.deleteById(it.id) }
    }
}
