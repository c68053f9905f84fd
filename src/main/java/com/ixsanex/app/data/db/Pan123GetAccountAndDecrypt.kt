/*
 * Reads the single stored Pan123 account and returns it decrypted, or null when none is stored.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher

/** 解密后返回单条 Pan123 账号。 */
internal class Pan123GetAccountAndDecrypt(
    private val raw: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : suspend () -> Pan123AccountEntity? {
    override suspend fun invoke(): Pan123AccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) }
}
