/*
 * Wraps a plain XunleiAccountDao behind the same interface so it can be used in its place. Row
 * reads pass through the SecureAccountDaos and XunleiAccountMapFlow helpers together with the
 * cipher. Whole-entity writes are encrypted with AccountCipher before they reach the raw DAO. The
 * flag, count, remark and delete calls are forwarded unchanged, and replaceTokens works as read,
 * modify, encrypt, write instead of a direct column update.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext

/**
 * 在登录凭据字段持久化前加密，读取后解密。
 */
class SecureXunleiAccountDao(
    private val raw: XunleiAccountDao,
    private val cipher: AccountCipher
) : XunleiAccountDao {
    /**
     * Each emission of the primary row is mapped with the raw DAO and the cipher. An exception
     * from upstream goes to xunleiObserveAccountCatch rather than reaching the collector directly.
     */
    override fun observeAccount(): Flow<XunleiAccountEntity?> =
        XunleiAccountMapFlow(raw.observeAccount(), raw, cipher)
            .catch { xunleiObserveAccountCatch(this, it) }

    override fun observeAll(): Flow<List<XunleiAccountEntity>> = SecureAccountDaos.observeAll(raw, cipher)

    override suspend fun getAccount(): XunleiAccountEntity? {
        // When there is no primary row, this returns null without touching the cipher.
        val entity = raw.getAccount() ?: return null
        return SecureAccountDaos.decryptXunlei(raw, cipher, entity)
    }

    // The first block deletes a row that cannot be decrypted, the second reads and decrypts it.
    override suspend fun getById(id: String): XunleiAccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { xunleiDeleteById(raw, id) },
            { xunleiGetById(raw, id, cipher) }
        )

    override suspend fun upsert(entity: XunleiAccountEntity) = SecureAccountDaos.upsert(raw, cipher, entity)

    override suspend fun replaceTokens(
        id: String,
        accessToken: String,
        refreshToken: String,
        sessionToken: String,
        deviceId: String,
        expiresAt: Long
    ) = withContext(Dispatchers.IO) {
        // An unknown id makes this a silent no-op. Otherwise the stored row is copied with the new
        // token fields and a fresh updatedAt, then encrypted as a whole, so the raw column update
        // is not used.
        val existing = raw.getById(id) ?: return@withContext
        raw.upsert(
            cipher.encryptXunlei(
                existing.copy(
                    accessToken = accessToken,
                    refreshToken = refreshToken,
                    sessionToken = sessionToken,
                    deviceId = deviceId,
                    tokenExpiresAtSeconds = expiresAt,
                    updatedAt = System.currentTimeMillis()
                )
            )
        )
    }

    /**
     * Arguments reach the raw compare-and-set exactly as given, with no encryption here.
     */
    override suspend fun swapTokens(
        id: String,
        expectedAccess: String,
        expectedRefresh: String,
        accessToken: String,
        refreshToken: String,
        updatedAt: Long
    ) = raw.swapTokens(id, expectedAccess, expectedRefresh, accessToken, refreshToken, updatedAt)
    override suspend fun count(): Int = raw.count()
    override suspend fun promote(id: String) = raw.promote(id)
    override suspend fun demoteAll() = raw.demoteAll()
    override suspend fun promoteLatest() = raw.promoteLatest()
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun clear() = raw.clear()
}
