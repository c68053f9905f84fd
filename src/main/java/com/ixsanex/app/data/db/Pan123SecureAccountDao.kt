/*
 * Wraps a raw Pan123AccountDao so that rows read from it are decrypted with the given cipher.
 * Writes go to upsertPan123 together with the raw DAO and the cipher. Deletes, counts,
 * primary-flag changes and remark edits pass straight to the raw DAO. Single reads and both
 * observed flows hand each row to SecureAccountDaos or to decrypt extensions, along with the raw
 * DAO.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

class Pan123SecureAccountDao(
    private val raw: Pan123AccountDao,
    private val cipher: AccountCipher,
) : Pan123AccountDao {
    override suspend fun upsert(entity: Pan123AccountEntity) {
        // Only upsert moves to Dispatchers.IO here; every other call runs in the caller's context.
        withContext(Dispatchers.IO) {
            upsertPan123(raw, cipher, entity)
        }
    }

    override suspend fun clear() {
        raw.clear()
    }

    override suspend fun deleteById(id: String) {
        raw.deleteById(id)
    }

    override suspend fun demoteAll() {
        raw.demoteAll()
    }

    override suspend fun count(): Int = raw.count()

    override suspend fun setPrimary(id: String) {
        raw.setPrimary(id)
    }

    override suspend fun updateRemark(id: String, remark: String) {
        raw.updateRemark(id, remark)
    }

    override suspend fun promote(id: String) {
        raw.promote(id)
    }

    override suspend fun promoteLatest() {
        raw.promoteLatest()
    }

    /**
     * A missing row returns null before decryptPan123 is reached.
     */
    override suspend fun getAccount(): Pan123AccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptPan123(raw, cipher, it) }

    /**
     * Hands decryptGuarded two callbacks: one deletes this id's row, the other reads and decrypts
     * it.
     */
    override suspend fun getById(id: String): Pan123AccountEntity? = SecureAccountDaos.decryptGuarded(
        { raw.pan123DeleteById(id) },
        { raw.pan123GetByIdDecrypt(id, cipher) },
    )

    // Any upstream error ends this flow with one null; no later updates follow.
    override fun observeAccount(): Flow<Pan123AccountEntity?> =
        raw.observeAccount().observeAccountDecrypted(raw, cipher)

    override fun observeAll(): Flow<List<Pan123AccountEntity>> =
        raw.observeAll().observeAllDecrypted(raw, cipher)
}
