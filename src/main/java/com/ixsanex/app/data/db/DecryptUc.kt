/*
 * Decrypts the cookie of one stored UC account row. It passes SecureAccountDaos.decryptGuarded a
 * delete-by-id action and a decrypt action, and the decrypt action yields a plaintext copy of the
 * row.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher
import kotlinx.coroutines.CoroutineScope

internal class DecryptUc(
    @PublishedApi internal val raw: UCAccountDao,
    @PublishedApi internal val stored: UCAccountEntity,
    @PublishedApi internal val cipher: AccountCipher,
) {
    suspend inline operator fun invoke(scope: CoroutineScope): UCAccountEntity? =
        SecureAccountDaos.decryptGuarded(
            { raw.deleteById(stored.id) },
            {
                // The decrypted cookie goes into a copy, so the stored entity stays unchanged.
                val plaintext = cipher.decrypt(stored.cookie, "uc.cookie")
                val decrypted = stored.copy(
                    cookie = plaintext,
                )
                // 懒加密核心：只把"还是明文"的行重新加密落库
                if (!cipher.isEncrypted(stored.cookie)) {
                    raw.upsert(SecureAccountDaos.encryptUc(cipher, decrypted))
                }
                // The decrypted copy is returned whether or not the upsert above ran.
                decrypted
            },
        )
}
