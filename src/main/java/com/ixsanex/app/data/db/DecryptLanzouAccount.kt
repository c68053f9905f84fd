/*
 * Decrypts a stored Lanzou account's cookie through SecureAccountDaos.decryptGuarded, with the
 * DAO's clear passed as cleanup. A cookie still stored as plaintext is re-encrypted and upserted.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher

class DecryptLanzouAccount(
    private val dao: LanzouAccountDao,
    private val stored: LanzouAccountEntity,
    private val cipher: CredentialCipher,
) {
    suspend operator fun invoke(): LanzouAccountEntity = SecureAccountDaos.decryptGuarded(
        cleanup = dao::clear,
        block = {
            stored.copy(
                cookie = cipher.decrypt(stored.cookie, "lanzou.cookie"),
            ).also { plain ->
                // A plaintext value was stored; write it back encrypted.
                if (!cipher.isEncrypted(stored.cookie)) {
                    // The caller still gets plain back, because also returns its receiver and not
                    // the upserted entity.
                    dao.upsert(SecureAccountDaos.encryptLanzou(cipher = cipher, entity = plain))
                }
            }
        },
    )
}
