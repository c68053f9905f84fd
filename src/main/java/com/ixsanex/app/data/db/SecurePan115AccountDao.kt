/*
 * Wraps a Pan115 account DAO so that callers work with plaintext while the stored rows are
 * encrypted through the SecureAccountDaos helpers.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 在 Room DAO 边界对 [Pan115AccountEntity] 做应用层加密（参见 [CredentialCipher]）。
 * 调用方仍按明文读写，DAO 内部负责加解密：
 *  - [upsert]：在 IO 线程上加密后写入 Room。
 *  - [getAccount]：读出后解密，经 [SecureAccountDaos.decryptGuarded] 包裹，并传入清空账号的回调。
 *  - [observeAccount]：每次 Flow 发出新值时解密后再向下游发出；出错时向下游发出 null。
 */
class SecurePan115AccountDao(
    private val raw: Pan115AccountDao,
    private val cipher: CredentialCipher,
) : Pan115AccountDao {

    /**
     * An exception thrown upstream or while decrypting is replaced by one final null emission, and
     * then the flow completes.
     */
    override fun observeAccount(): Flow<Pan115AccountEntity?> =
        raw.observeAccount().map { entity ->
            entity?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) }
        }.catch { emit(null) }

    override suspend fun upsert(account: Pan115AccountEntity) {
        // Both the encryption and the write run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            raw.upsert(SecureAccountDaos.encryptPan115(cipher, account))
        }
    }

    override suspend fun getAccount(): Pan115AccountEntity? =
        SecureAccountDaos.decryptGuarded(
            clearAction = raw::clear,
        ) {
            raw.getAccount()?.let { SecureAccountDaos.decryptPan115(raw, cipher, it) }
        }

    /**
     * Clearing needs no cipher work, so the call goes straight to the wrapped DAO.
     */
    override suspend fun clear() {
        raw.clear()
    }
}
