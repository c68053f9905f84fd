/*
 * Presents LanzouAccountDao callers with plaintext entities while the raw DAO receives encrypted
 * ones. Reads run each row through SecureAccountDaos.decryptLanzou. getById goes through
 * decryptGuarded with a delete-this-id cleanup action. The flows replace upstream errors with null
 * or an empty list. Writes build an encrypted copy before calling raw.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * LanzouAccountDao 的透明加解密包装：上层继续通过 [LanzouAccountDao] 操作明文实体，
 * 本类在写入前加密、读取时经 [SecureAccountDaos.decryptLanzou] 解密（密码学职责集中在
 * [AccountCipher]）。
 *
 * 不涉及解密的方法直接委托原始 DAO。
 */
class SecureLanzouAccountDao(
    private val raw: LanzouAccountDao,
    private val cipher: AccountCipher
) : LanzouAccountDao {

    /**
     * These take only ids, flags or counts, with no encrypted fields to read, so they forward to
     * raw unchanged.
     */
    override suspend fun clear() = raw.clear()
    override suspend fun count(): Int = raw.count()
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun demoteAll() = raw.demoteAll()
    override suspend fun promote(id: String) = raw.promote(id)
    override suspend fun promoteLatest() = raw.promoteLatest()
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)

    /**
     * Unlike getById, this read skips decryptGuarded, so no cleanup action is supplied for the
     * active account.
     */
    override suspend fun getAccount(): LanzouAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) }

    // 先给出删除该 id 的清理动作，再给出读取并解密的动作，交由 decryptGuarded 处理
    override suspend fun getById(id: String): LanzouAccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { raw.deleteById(id) },
            { raw.getById(id)?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) } },
        )

    // 上游出错时发射 null
    override fun observeAccount(): Flow<LanzouAccountEntity?> =
        raw.observeAccount()
            .map { it?.let { entity -> SecureAccountDaos.decryptLanzou(raw, cipher, entity) } }
            .catch { emit(null) }

    // 上游出错时发射空列表
    override fun observeAll(): Flow<List<LanzouAccountEntity>> =
        raw.observeAll()
            .map { list -> list.map { entity -> SecureAccountDaos.decryptLanzou(raw, cipher, entity) } }
            .catch { emit(emptyList()) }

    override suspend fun upsert(entity: LanzouAccountEntity) {
        // Moves the stored-cookie lookup and the write onto the IO dispatcher, whichever context
        // upsert was called from.
        withContext(Dispatchers.IO) {
            // The existingCookie lambda returns the cookie already stored for that id, as raw
            // returns it, or null when no row exists.
            val encrypted = SecureAccountDaos.upsertEncrypted(
                raw,
                entity,
                existingCookie = { id -> raw.getById(id)?.cookie },
                encryptCookie = cipher::encrypt,
                encryptRemark = cipher::encrypt,
            )
            // Only the result of upsertEncrypted reaches raw.
            raw.upsert(encrypted)
        }
    }
}
