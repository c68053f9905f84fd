/*
 * Decrypts the cookie of one stored Quark account row. SecureAccountDaos.decryptGuarded receives
 * two actions: one deletes the row by id, and the other returns a plaintext copy of the row.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.CoroutineScope

internal class DecryptQuark(
    @PublishedApi internal val raw: QuarkAccountDao,
    @PublishedApi internal val stored: QuarkAccountEntity,
    @PublishedApi internal val cipher: AccountCipher,
) {
    suspend inline operator fun invoke(scope: CoroutineScope): QuarkAccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { raw.deleteById(stored.id) },
            {
                // Only cookie changes in the copy below; every other field comes from the stored
                // row as it is.
                val plaintext = cipher.decrypt(stored.cookie, "quark.cookie")
                val decrypted = stored.copy(
                    cookie = plaintext,
                )
                // 懒加密核心：只把"还是明文"的行重新加密落库
                if (!cipher.isEncrypted(stored.cookie)) {
                    raw.upsert(SecureAccountDaos.encryptQuark(cipher, decrypted))
                }
                // This plaintext copy is returned even when the upsert above ran.
                decrypted
            },
        )
}
