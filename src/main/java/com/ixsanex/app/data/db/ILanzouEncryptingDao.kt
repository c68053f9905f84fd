/*
 * Every read of account content goes through SecureAccountDaos with the raw DAO and cipher, and
 * the one write of content encrypts before storing. The flows swallow errors: the list flow falls
 * back to an empty list and the single-account flow falls back to null.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** Wraps [raw], encrypting accounts on write and decrypting them on read through [SecureAccountDaos]. */
class ILanzouEncryptingDao(
    private val raw: ILanzouAccountDao,
    private val cipher: AccountCipher,
) : ILanzouAccountDao {

    /**
     * Rows for which decryptILanzou returns null are dropped from the list.
     */
    override fun observeAll(): Flow<List<ILanzouAccountEntity>> =
        raw.observeAll().map { list ->
            list.mapNotNull { SecureAccountDaos.decryptILanzou(raw, cipher, it) }
        }.catch { emit(emptyList()) }

    /**
     * Encryption and the write both run on the IO dispatcher.
     */
    override suspend fun upsert(account: ILanzouAccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptILanzou(cipher, account))
    }

    // 内容字段不变 → 直接转发，无需解密相关读
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    /**
     * decryptGuarded is handed a callback that deletes this id from raw; a missing row yields
     * null.
     */
    override suspend fun getById(id: String): ILanzouAccountEntity? =
        SecureAccountDaos.decryptGuarded({ raw.deleteById(id) }) {
            raw.getById(id)?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) }
        }

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    /**
     * No guard here, so a decryption exception reaches the caller.
     */
    override suspend fun getAccount(): ILanzouAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) }

    override fun observeAccount(): Flow<ILanzouAccountEntity?> =
        raw.observeAccount().map { account ->
            account?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) }
        }
            .catch { emit(null) }

    /**
     * Counting and primary-flag changes don't touch encrypted fields, so they forward unchanged.
     */
    override suspend fun clear() = raw.clear()
    override suspend fun count(): Int = raw.count()
    override suspend fun demoteAll() = raw.demoteAll()
    override suspend fun promote(id: String) = raw.promote(id)
    override suspend fun promoteLatest() = raw.promoteLatest()
}
