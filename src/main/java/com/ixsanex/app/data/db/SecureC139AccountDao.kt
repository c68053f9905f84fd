/*
 * Wraps a C139AccountDao with the same encrypt-on-write and decrypt-on-read scheme. Stream
 * mapping, error handling, per-id reads and encrypted upserts are handed to top-level c139
 * helpers, and each helper is given raw and cipher.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/**
 * `c139_account` 的 DAO 装饰器。存储模式同 [SecureBaiduAccountDao]。
 */
internal class SecureC139AccountDao(
    private val raw: C139AccountDao,
    private val cipher: AccountCipher,
) : C139AccountDao {
    /**
     * The helper flow gets the raw stream plus raw and cipher. Any failure is passed to
     * c139ObserveAccountCatch along with the collector and the throwable.
     */
    override fun observeAccount(): Flow<C139AccountEntity?> =
        C139ObserveAccountMapFlow(raw.observeAccount(), raw, cipher)
            .catch { c139ObserveAccountCatch(this, it) }

    /**
     * Same arrangement as observeAccount, but with the list stream and its own catch helper.
     */
    override fun observeAll(): Flow<List<C139AccountEntity>> =
        C139ObserveAllMapFlow(raw.observeAll(), raw, cipher)
            .catch { c139ObserveAllCatch(this, it) }

    override suspend fun getById(id: String): C139AccountEntity? =
        SecureAccountDaos.decryptGuarded({ c139DeleteById(raw, id) }, { c139GetByIdDecrypt(raw, id, cipher) })

    override suspend fun upsert(account: C139AccountEntity) {
        withContext(Dispatchers.IO) {
            c139UpsertEncrypted(raw, cipher, account)
        }
    }

    /**
     * Same pairing as the Baidu getAccount, written inline: it returns null when no row is stored,
     * and recovery calls raw.clear.
     */
    override suspend fun getAccount(): C139AccountEntity? =
        SecureAccountDaos.decryptGuarded(
            recover = { raw.clear() },
            read = {
                raw.getAccount()?.let { encrypted ->
                    SecureAccountDaos.decryptC139(raw, cipher, encrypted)
                }
            },
        )

    /**
     * Unlike the Baidu version, this returns whatever raw.clear returns.
     */
    override suspend fun clear() = raw.clear()

    override suspend fun count(): Int = raw.count()
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun demoteAll() = raw.demoteAll()
    override suspend fun promote(id: String) = raw.promote(id)
    override suspend fun promoteLatest() = raw.promoteLatest()
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

}
