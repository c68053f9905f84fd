/*
 * A suspend function object that loads the stored iLanzou row and returns it after
 * SecureAccountDaos decrypts it, or null when no row exists.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher

/** 读取并解密 iLanzou 账号，无记录时返回 null。 */
internal class ILanzouGetAccountDecrypt(
    private val dao: ILanzouAccountDao,
    private val cipher: CredentialCipher
) : suspend () -> ILanzouAccountEntity? {
    override suspend fun invoke(): ILanzouAccountEntity? {
        val row = dao.getAccount() ?: return null
        return SecureAccountDaos.decryptILanzou(dao, cipher, row)
    }
}
