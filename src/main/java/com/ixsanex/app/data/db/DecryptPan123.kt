/*
 * Decrypts the access token of one stored Pan123 account row. It gives
 * SecureAccountDaos.decryptGuarded two actions: one deletes the row by id, and the other builds a
 * decrypted copy of the row.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.CoroutineScope

internal class DecryptPan123(
    @PublishedApi internal val raw: Pan123AccountDao,
    @PublishedApi internal val stored: Pan123AccountEntity,
    @PublishedApi internal val cipher: AccountCipher,
) {
    suspend inline operator fun invoke(scope: CoroutineScope): Pan123AccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { raw.deleteById(stored.id) },
            {
                // The plaintext replaces only accessToken in the copy, so the stored entity is
                // left unchanged.
                val plaintext = cipher.decrypt(stored.accessToken, "pan123.accessToken")
                val decrypted = stored.copy(
                    accessToken = plaintext,
                )
                // 懒加密核心：只把"还是明文"的行重新加密落库
                if (!cipher.isEncrypted(stored.accessToken)) {
                    raw.upsert(SecureAccountDaos.encryptPan123(cipher, decrypted))
                }
                // The caller gets the decrypted copy whether or not the row was written back.
                decrypted
            },
        )
}
