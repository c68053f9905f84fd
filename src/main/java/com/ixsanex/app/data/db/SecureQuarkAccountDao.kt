package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * [QuarkAccountDao] 的加密装饰器：[upsert] 写入前加密，读出的账号经
 * [SecureAccountDaos.decryptQuark] 解密，其余操作委托原 DAO。
 */
class SecureQuarkAccountDao(
    private val raw: QuarkAccountDao,
    private val cipher: AccountCipher,
) : QuarkAccountDao by raw {

    /**
     * Rows for which decryptQuark returns null are dropped; any error ends the stream with one
     * empty list instead of failing collectors.
     */
    override fun observeAll(): Flow<List<QuarkAccountEntity>> =
        raw.observeAll()
            .map { list -> list.mapNotNull { SecureAccountDaos.decryptQuark(raw, cipher, it) } }
            .catch { emit(emptyList()) }

    /**
     * An error ends the stream with a single null instead of propagating.
     */
    override fun observeAccount(): Flow<QuarkAccountEntity?> =
        quarkObserveMap(raw.observeAccount(), raw, cipher)
            .catch { quarkObserveCatch() }

    override suspend fun getAccount(): QuarkAccountEntity? =
        raw.getAccount()?.let { SecureAccountDaos.decryptQuark(raw, cipher, it) }

    override suspend fun getById(id: String): QuarkAccountEntity? = SecureAccountDaos.decryptGuarded(
        recover = { quarkDeleteById(raw, id) },
    ) {
        quarkGetByIdDecrypt(raw, id, cipher)
    }

    /** 在 IO 调度器上加密后写入。 */
    override suspend fun upsert(entity: QuarkAccountEntity) {
        // Encryption runs on the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptQuark(cipher, entity))
        }
    }
}
