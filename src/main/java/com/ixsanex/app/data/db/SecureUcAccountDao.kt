/*
 * Wraps a UC account DAO so each entity is encrypted before it reaches the wrapped DAO and
 * decrypted after it is read back. Every member not overridden here is delegated unchanged to raw.
 * Flows that fail end with a fallback value, and one-shot reads go through decryptGuarded with a
 * cleanup action.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

internal class SecureUcAccountDao(
    private val raw: UCAccountDao,
    private val cipher: CredentialCipher
) : UCAccountDao by raw {
    /**
     * If reading or decrypting throws, catch emits one null and the flow then completes instead of
     * passing the error on.
     */
    override fun observeAccount(): Flow<UCAccountEntity?> =
        raw.observeAccount().map { entity ->
            entity?.let { SecureAccountDaos.decryptUc(raw, cipher, it) }
        }.catch { emit(null) }

    override suspend fun upsert(account: UCAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptUc(cipher, account))
    }

    override suspend fun getAccount(): UCAccountEntity? = SecureAccountDaos.decryptGuarded(raw::clear) {
        raw.getAccount()?.let { SecureAccountDaos.decryptUc(raw, cipher, it) }
    }

    /**
     * One row that cannot be decrypted makes the whole list fall back to empty.
     */
    override fun observeAll(): Flow<List<UCAccountEntity>> =
        raw.observeAll().map { rows -> rows.map { SecureAccountDaos.decryptUc(raw, cipher, it) } }
            .catch { emit(emptyList()) }

    /**
     * The cleanup passed here removes only this id, not the whole table.
     */
    override suspend fun getById(id: String): UCAccountEntity? = SecureAccountDaos.decryptGuarded({ raw.deleteById(id) }) {
        raw.getById(id)?.let { SecureAccountDaos.decryptUc(raw, cipher, it) }
    }

    override suspend fun clear() = raw.clear()
}
