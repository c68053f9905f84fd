/*
 * Same decorator shape for LanzouAccountDao: ciphertext stays in raw and callers get plaintext.
 * The two read paths react differently to undecryptable data. The flow emits null and stops, while
 * the one-shot read defers to decryptGuarded, which is given raw::clear.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * 蓝奏账号 DAO 加解密装饰器。
 *
 * 写入前将敏感字段加密、读出时解密，使上层始终面对明文 [LanzouAccountEntity]。
 *
 * upsert 整体包在 `withContext(Dispatchers.IO)`，阻塞 IO + 加密不在调用线程上执行。
 *
 * 纯逻辑在 [SecureAccountDaos.encryptLanzou] / [SecureAccountDaos.decryptLanzou]。
 */
class EncryptingLanzouAccountDao(
    private val raw: LanzouAccountDao,
    private val cipher: CredentialCipher,
) : LanzouAccountDao {

    /**
     * Null rows pass through without decryption, and only present rows reach decryptLanzou. Once
     * catch emits its null the flow completes, so it stops observing raw.
     */
    override fun observeAccount(): Flow<LanzouAccountEntity?> =
        raw.observeAccount()
            .map { entity -> entity?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) } }
            // 解密出错时不向上抛，改为发出 null。
            .catch { emit(null) }

    override suspend fun upsert(account: LanzouAccountEntity) {
        // Dispatchers.IO 把阻塞 IO + 加密移出调用线程。
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptLanzou(cipher, account))
        }
    }

    override suspend fun getAccount(): LanzouAccountEntity? =
        // 解密交给 decryptGuarded 兜底，失败时可通过 raw::clear 清理原始数据。
        SecureAccountDaos.decryptGuarded(raw::clear) {
            raw.getAccount()?.let { SecureAccountDaos.decryptLanzou(raw, cipher, it) }
        }

    /**
     * Clearing touches no encrypted field, so neither the cipher nor a dispatcher switch is
     * applied.
     */
    override suspend fun clear() = raw.clear()
}
