package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * `c139_account` 的 DAO 装饰器。存储模式同 [SecureBaiduAccountDao]。
 */
internal class SecureC139AccountDao(
    private val raw: C139AccountDao,
    private val cipher: CredentialCipher,
) : C139AccountDao {
    /**
     * After a failure the single null ends the flow, so rows written later are not observed.
     */
    override fun observeAccount(): Flow<C139AccountEntity?> =
        raw.observeAccount()
            .map { account ->
                account?.let { SecureAccountDaos.decryptC139(raw, cipher, it) }
            }
            .catch { emit(null) }

    override suspend fun upsert(account: C139AccountEntity) {
        // Runs off the caller's thread, and raw only receives the result of encryptC139.
        withContext(Dispatchers.IO) {
            val encrypted = SecureAccountDaos.encryptC139(cipher, account)
            raw.upsert(encrypted)
        }
    }

    override suspend fun getAccount(): C139AccountEntity? =
        SecureAccountDaos.decryptGuarded(
            clearAll = { raw.clear() },
            read = {
                raw.getAccount()?.let { encrypted ->
                    SecureAccountDaos.decryptC139(raw, cipher, encrypted)
                }
            },
        )

    override suspend fun clear() = raw.clear()

}
