/*
 * Wraps a GuangYaAccountDao so that SecureAccountDaos encrypts accounts before upsert and decrypts
 * them after each read. If reading or decrypting throws, the observe stream emits null and then
 * ends. getAccount goes through decryptGuarded and hands it a callback that clears the raw table.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** 对 [GuangYaAccountDao] 的透明加解密装饰。 */
class SecureGuangYaAccountDao(
    private val raw: GuangYaAccountDao,
    private val cipher: CredentialCipher
) : GuangYaAccountDao {
    override fun observeAccount(): Flow<GuangYaAccountEntity?> = raw.observeAccount()
        .map { it?.let { row -> SecureAccountDaos.decryptGuangYa(raw, cipher, row) } }
        .catch { emit(null) }

    override suspend fun upsert(account: GuangYaAccountEntity) {
        // Encryption and the write both run on Dispatchers.IO.
        withContext(Dispatchers.IO) { raw.upsert(SecureAccountDaos.encryptGuangYa(cipher, account)) }
    }

    override suspend fun getAccount(): GuangYaAccountEntity? = SecureAccountDaos.decryptGuarded(
        { raw.clear() },
        { raw.getAccount()?.let { row -> SecureAccountDaos.decryptGuangYa(raw, cipher, row) } }
    )

    override suspend fun clear() = raw.clear()
}
