/*
 * Decorates a QuarkAccountDao so the stored account is encrypted by SecureAccountDaos with the
 * given CredentialCipher on upsert and decrypted on every read, while clear delegates unchanged.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** 敏感字段加密存储的夸克账号 DAO 装饰器（见 [SecureAccountDaos]）。 */
internal class EncryptingQuarkAccountDao(
    private val raw: QuarkAccountDao,
    private val cipher: CredentialCipher,
) : QuarkAccountDao {

    /**
     * An error from the wrapped flow or from decryption is swallowed into one null, which also
     * ends the flow.
     */
    override fun observeAccount(): Flow<QuarkAccountEntity?> =
        raw.observeAccount()
            .map { it?.let { SecureAccountDaos.decryptQuark(raw, cipher, it) } }
            .catch { emit(null) }

    /**
     * Encrypts and writes on the IO dispatcher.
     */
    override suspend fun upsert(account: QuarkAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptQuark(cipher, account))
    }

    override suspend fun getAccount(): QuarkAccountEntity? =
        SecureAccountDaos.decryptGuarded(raw::clear) {
            raw.getAccount()?.let { SecureAccountDaos.decryptQuark(raw, cipher, it) }
        }

    override suspend fun clear() = raw.clear()
}
