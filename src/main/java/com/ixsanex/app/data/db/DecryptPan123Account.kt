/*
 * Decrypts a stored Pan123 account's access token through SecureAccountDaos.decryptGuarded, with
 * the DAO's clear passed as cleanup. A token still stored as plaintext is re-encrypted and
 * upserted.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.security.CredentialCipher

class DecryptPan123Account(
    private val dao: Pan123AccountDao,
    private val stored: Pan123AccountEntity,
    private val cipher: CredentialCipher,
) {
    suspend operator fun invoke(): Pan123AccountEntity = SecureAccountDaos.decryptGuarded(
        cleanup = dao::clear,
        block = {
            stored.copy(
                accessToken = cipher.decrypt(stored.accessToken, "pan123.accessToken"),
            ).also { plain ->
                // A plaintext value was stored; write it back encrypted.
                if (!cipher.isEncrypted(stored.accessToken)) {
                    // The caller still gets plain back, because also returns its receiver and not
                    // the upserted entity.
                    dao.upsert(SecureAccountDaos.encryptPan123(cipher = cipher, entity = plain))
                }
            }
        },
    )
}
