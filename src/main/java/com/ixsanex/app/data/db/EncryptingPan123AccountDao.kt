/*
 * Wraps a Pan123AccountDao so account rows are encrypted through SecureAccountDaos with the given
 * CredentialCipher before writing and decrypted after reading; clear goes straight to the wrapped
 * DAO.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** 敏感字段加密存储的 123 账号 DAO 装饰器（见 [SecureAccountDaos]）。 */
internal class EncryptingPan123AccountDao(
    private val raw: Pan123AccountDao,
    private val cipher: CredentialCipher,
) : Pan123AccountDao {

    /**
     * Any exception upstream, including a failed decryption, becomes a single null emission, and
     * the flow then completes instead of emitting later changes.
     */
    override fun observeAccount(): Flow<Pan123AccountEntity?> =
        raw.observeAccount()
            .map { it?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) } }
            .catch { emit(null) }

    /**
     * Encryption runs on the IO dispatcher, not the caller's.
     */
    override suspend fun upsert(account: Pan123AccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptPan123(cipher, account))
    }

    override suspend fun getAccount(): Pan123AccountEntity? =
        SecureAccountDaos.decryptGuarded(raw::clear) {
            raw.getAccount()?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) }
        }

    override suspend fun clear() = raw.clear()
}
