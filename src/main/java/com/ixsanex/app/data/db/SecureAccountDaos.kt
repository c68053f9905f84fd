package com.ixsanex.app.data.db

import df.AccountCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Loading, saving and refreshing encrypted account rows.
 */
object SecureAccountDaos {
    private const val XUNLEI_ACCESS = "xunlei.accessToken"
    private const val XUNLEI_REFRESH = "xunlei.refreshToken"

    /**
     * Rows for which decryptXunlei returns null are dropped. Any upstream failure emits one empty
     * list, and the flow then completes, so collectors stop getting updates.
     */
    fun observeAll(raw: XunleiAccountDao, cipher: AccountCipher): Flow<List<XunleiAccountEntity>> =
        raw.observeAll().map { accounts ->
            accounts.mapNotNull { account ->
                decryptXunlei(raw, cipher, account)
            }
        }.catch { emit(emptyList()) }

    suspend fun upsert(
        raw: XunleiAccountDao,
        cipher: AccountCipher,
        account: XunleiAccountEntity
    ) {
        withContext(Dispatchers.IO) {
            raw.upsert(encryptXunlei(cipher, account))
        }
    }

    suspend fun replaceTokens(
        raw: XunleiAccountDao,
        cipher: AccountCipher,
        id: String,
        previousAccess: String,
        previousRefresh: String,
        access: String,
        refresh: String,
        now: Long
    ): Int = withContext(Dispatchers.IO) {
        // decryptGuarded is given the row's deletion as its first argument. A null result is
        // reported as 0 changed rows.
        decryptGuarded({ raw.deleteById(id) }) {
            val current = raw.getById(id) ?: return@decryptGuarded 0
            // Only swap tokens when the stored ones still match what the caller saw
            if (cipher.decrypt(current.accessToken, XUNLEI_ACCESS) != previousAccess ||
                cipher.decrypt(current.refreshToken, XUNLEI_REFRESH) != previousRefresh
            ) return@decryptGuarded 0
            // The stored ciphertexts are passed along with the new ones.
            raw.replaceTokens(
                id, current.accessToken, current.refreshToken,
                cipher.encrypt(access, XUNLEI_ACCESS),
                cipher.encrypt(refresh, XUNLEI_REFRESH),
                now
            )
        } ?: 0
    }
}
