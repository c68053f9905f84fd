/*
 * Wraps a Pan115AccountDao so account rows are encrypted with AccountCipher on upsert and
 * decrypted through SecureAccountDaos on entity reads. The raw DAO is also passed to those decrypt
 * helpers. Counting, promotion, remarks, deletion and clearing go straight to the wrapped DAO. The
 * observing flows recover from errors by emitting an empty list or null.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

internal class Pan115SecureAccountDao(
    private val raw: Pan115AccountDao,
    private val cipher: AccountCipher,
) : Pan115AccountDao {
    /**
     * mapNotNull drops rows for which decryptPan115 returns null. If any error reaches catch, one
     * empty list is emitted and the flow then completes.
     */
    override fun observeAll(): Flow<List<Pan115AccountEntity>> =
        raw.observeAll().map { list -> list.mapNotNull { SecureAccountDaos.decryptPan115(raw, cipher, it) } }
            .catch { emit(emptyList()) }

    override fun observeAccount(): Flow<Pan115AccountEntity?> =
        raw.observeAccount().map { entity -> entity?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) } }
            .catch { emit(null) }

    override suspend fun getAccount(): Pan115AccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) }

    /**
     * decryptGuarded gets a deletion of this id as its first lambda and the decrypting lookup as
     * its second.
     */
    override suspend fun getById(id: String): Pan115AccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { raw.deleteById(id) },
            { raw.getById(id)?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) } },
        )

    override suspend fun count(): Int = raw.count()

    override suspend fun promoteLatest() = raw.promoteLatest()
    override suspend fun demoteAll() = raw.demoteAll()
    override suspend fun promote(id: String) = raw.promote(id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()

    /**
     * Encryption and the raw upsert both run on Dispatchers.IO.
     */
    override suspend fun upsert(account: Pan115AccountEntity) = withContext(Dispatchers.IO) {
        raw.upsert(SecureAccountDaos.encryptPan115(cipher, account))
    }

}
