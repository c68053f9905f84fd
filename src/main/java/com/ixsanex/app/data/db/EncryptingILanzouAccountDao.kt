/*
 * Keeps ILanzou account data encrypted in the wrapped DAO while callers see plaintext entities.
 * upsert encrypts through SecureAccountDaos before writing, the flow and one-shot reads decrypt
 * whatever raw returns, and clear is forwarded unchanged. The raw DAO itself is also handed to the
 * decrypt helper.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * 蓝奏云云盘 DAO 加解密装饰器。结构与 [EncryptingLanzouAccountDao] 同构：
 * 写入前经 [SecureAccountDaos.encryptILanzou] 加密，读出时经 [SecureAccountDaos.decryptILanzou] 解密。
 */
class EncryptingILanzouAccountDao(
    private val raw: ILanzouAccountDao,
    private val cipher: CredentialCipher,
) : ILanzouAccountDao {

    /**
     * A decryption failure ends the flow after its single null, so later changes in raw are no
     * longer delivered to collectors.
     */
    override fun observeAccount(): Flow<ILanzouAccountEntity?> =
        raw.observeAccount()
            .map { entity -> entity?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) } }
            // 解密出错时不向上抛，改为发出 null。
            .catch { emit(null) }

    override suspend fun upsert(account: ILanzouAccountEntity) {
        // Dispatchers.IO 把阻塞 IO + 加密移出调用线程。
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptILanzou(cipher, account))
        }
    }

    override suspend fun getAccount(): ILanzouAccountEntity? =
        // 解密交给 decryptGuarded 兜底，失败时可通过 raw::clear 清理原始数据。
        SecureAccountDaos.decryptGuarded(raw::clear) {
            // A missing row short-circuits to null, so the cipher runs only when raw actually
            // returns an entity.
            raw.getAccount()?.let { SecureAccountDaos.decryptILanzou(raw, cipher, it) }
        }

    override suspend fun clear() = raw.clear()
}
