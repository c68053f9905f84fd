/*
 * Wraps a BaiduAccountDao so that account rows are encrypted with an AccountCipher on write and
 * decrypted on read. Every other operation goes straight to the wrapped dao. Guarded reads pair a
 * read block with a recovery action on raw.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * `baidu_account` 的 DAO 装饰器。
 *
 * - 写：[upsert] 在 IO 线程上把账号加密后调 `raw.upsert`。
 * - 读：[getAccount] 经 [SecureAccountDaos.decryptGuarded] 解密，并把 `raw.clear` 交给它。
 * - [observeAccount] 逐条解密；Flow 出错时发射 null，即"无账号"。
 * - [observeAll]、[getById] 同其他网盘：解不开的行由 [decryptBaiduGuarded] 删除并略去。
 */
internal class SecureBaiduAccountDao(
    private val raw: BaiduAccountDao,
    private val cipher: AccountCipher,
) : BaiduAccountDao {
    /**
     * Each emitted row is decrypted. If the upstream or decryption throws, catch emits one null
     * and the flow then completes, so later changes are not delivered.
     */
    override fun observeAccount(): Flow<BaiduAccountEntity?> =
        raw.observeAccount()
            .map { account ->
                account?.let { SecureAccountDaos.decryptBaidu(raw, cipher, it) }
            }
            // 异常不穿透，改为发射 null
            .catch { emit(null) }

    /**
     * mapNotNull drops rows for which decryptBaidu returns null, so three stored rows with one
     * that cannot be read give a list of two. Any exception yields one empty list and ends the
     * flow.
     */
    override fun observeAll(): Flow<List<BaiduAccountEntity>> =
        raw.observeAll()
            .map { list -> list.mapNotNull { SecureAccountDaos.decryptBaidu(raw, cipher, it) } }
            .catch { emit(emptyList()) }

    override suspend fun getById(id: String): BaiduAccountEntity? =
        SecureAccountDaos.decryptGuarded({ raw.deleteById(id) }) {
            raw.getById(id)?.let { SecureAccountDaos.decryptBaidu(raw, cipher, it) }
        }

    override suspend fun upsert(account: BaiduAccountEntity) {
        // Encryption and the write both run on the IO dispatcher, not the caller's.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptBaidu(cipher, account))
        }
    }

    /**
     * The read block returns null without decrypting when no row is stored; recovery is raw's own
     * clear.
     */
    override suspend fun getAccount(): BaiduAccountEntity? =
        SecureAccountDaos.decryptGuarded(
            recover = baiduClearReference(raw),
            read = baiduGetAccountDecrypted(raw, cipher),
        )

    override suspend fun clear() {
        raw.clear()
    }

    override suspend fun count(): Int = raw.count()
    override suspend fun deleteById(id: String) = raw.deleteById(id)
    override suspend fun demoteAll() = raw.demoteAll()
    override suspend fun promote(id: String) = raw.promote(id)
    override suspend fun promoteLatest() = raw.promoteLatest()
    override suspend fun setPrimary(id: String) = raw.setPrimary(id)
    /**
     * The remark goes to raw unchanged and is not passed through cipher.
     */
    override suspend fun updateRemark(id: String, remark: String) = raw.updateRemark(id, remark)
}

/**
 * This is a bound reference to raw's clear, used as the recovery step in getAccount.
 */
private fun baiduClearReference(raw: BaiduAccountDao): suspend () -> Unit = raw::clear

private fun baiduGetAccountDecrypted(
    raw: BaiduAccountDao,
    cipher: AccountCipher,
): suspend () -> BaiduAccountEntity? = {
    raw.getAccount()?.let { encrypted ->
        SecureAccountDaos.decryptBaidu(raw, cipher, encrypted)
    }
}
