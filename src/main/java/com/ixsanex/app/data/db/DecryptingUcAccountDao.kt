/*
 * Wraps a UCAccountDao so that reads hand each entity to AccountCipher-based helpers and upserts
 * go through an encrypting step, while the other calls go straight to the wrapped DAO. Both flows
 * map each emission as it arrives.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext

class DecryptingUcAccountDao(private val raw: UCAccountDao, private val cipher: AccountCipher) : UCAccountDao {

    // Falls back to an empty list when the source flow fails
    override fun observeAll(): Flow<List<UCAccountEntity>> = UcAllMapFlow(raw.observeAll(), raw, cipher)
        .catch { ucObserveAllCatch(it) }

    /**
     * Hands decryptGuarded both a delete-by-id action and the decrypting read for the same id;
     * decryptGuarded decides which runs and when.
     */
    override suspend fun getById(id: String): UCAccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { ucDeleteById(raw, id) },
            { ucGetByIdDecrypt(raw, id, cipher) },
        )

    override suspend fun upsert(entity: UCAccountEntity) {
        // Runs the encrypt-and-write step on the IO dispatcher, away from the caller's thread.
        withContext(Dispatchers.IO) {
            UcUpsertEncrypted(raw, cipher, entity)()
        }
    }

    /**
     * These calls reach the raw DAO directly, with no cipher involved.
     */
    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun clear() = raw.clear()

    override suspend fun demoteAll() = raw.demoteAll()

    override suspend fun promote(id: String) = raw.promote(id)

    override suspend fun promoteLatest() = raw.promoteLatest()

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    // Falls back to null when the source flow fails
    override fun observeAccount(): Flow<UCAccountEntity?> = UcAccountMapFlow(raw.observeAccount(), raw, cipher)
        .catch { ucObserveAccountCatch(it) }

    /**
     * A null row from the raw DAO returns null without calling the cipher.
     */
    override suspend fun getAccount(): UCAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptUc(raw, cipher, it) }

    override suspend fun count(): Int = raw.count()
}
