/*
 * Wraps a GuangYaAccountDao so rows are encrypted on write and decrypted on read, while every
 * other call goes unchanged to the wrapped DAO. upsert encrypts the entity before storing it.
 * getAccount, getById and both observe flows pass each stored row through decryptGuangYa. The
 * flows swap a failure for null or an empty list.
 */
package com.ixsanex.app.data.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import com.ixsanex.app.data.AccountCipher

/**
 * 自动加解密的广亚账号 DAO 装饰器。
 *
 * 调用方通过此类读取的 GuangYaAccountEntity 永远是解密后的明文。
 */
class GuangYaSecureDao(
    private val raw: GuangYaAccountDao,
    private val cipher: AccountCipher,
) : GuangYaAccountDao {
    override suspend fun upsert(entity: GuangYaAccountEntity) {
        // Encryption and the write both run on Dispatchers.IO; getAccount makes no such switch.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptGuangYa(cipher, entity))
        }
    }

    override suspend fun getAccount(): GuangYaAccountEntity? {
        // A null from raw skips decryption, so a missing account comes back as null.
        return raw.getAccount()?.let { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }
    }

    /**
     * catch sits after map, so an error from upstream or from decryption ends the flow with a
     * single null.
     */
    override fun observeAccount(): Flow<GuangYaAccountEntity?> {
        return raw.observeAccount().map { entity ->
            entity?.let { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }
        }.catch { emit(null) }
    }

    /**
     * If any one row fails to decrypt, the whole list becomes empty and the flow ends.
     */
    override fun observeAll(): Flow<List<GuangYaAccountEntity>> {
        return raw.observeAll().map { list ->
            list.map { SecureAccountDaos.decryptGuangYa(raw, cipher, it) }
        }.catch { emit(emptyList()) }
    }

    /**
     * Unlike getAccount, the read goes through decryptGuarded, which is also handed a lambda that
     * deletes this id.
     */
    override suspend fun getById(id: String): GuangYaAccountEntity? {
        return SecureAccountDaos.decryptGuarded(
            { raw.deleteById(id) },
            { raw.getById(id)?.let { entity -> SecureAccountDaos.decryptGuangYa(raw, cipher, entity) } },
        )
    }

    /**
     * These methods do not touch encrypted fields, so they delegate straight to raw.
     */
    override suspend fun clear() = raw.clear()

    override suspend fun count(): Int = raw.count()

    override suspend fun setPrimary(id: String) = raw.setPrimary(id)

    override suspend fun demoteAll() = raw.demoteAll()

    override suspend fun promoteLatest() = raw.promoteLatest()

    override suspend fun promote(id: String) = raw.promote(id)

    override suspend fun deleteById(id: String) = raw.deleteById(id)

    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
}
