/*
 * Turns a stored C139 account into a decrypted copy and moves plaintext secrets into encrypted
 * storage.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

// 解密 cookie 与 authorization；任一存储值尚未加密时，加密后写回
internal suspend fun reencryptC139(
    stored: C139AccountEntity,
    cipher: AccountCipher,
    raw: C139AccountDao,
): C139AccountEntity {
    // Decrypt takes each field with its own label, so the two values stay separate.
    val decrypted = stored.copy(
        cookie = cipher.decrypt(stored.cookie, "c139.cookie"),
        authorization = cipher.decrypt(stored.authorization, "c139.authorization"),
    )
    // One plaintext field is enough to rewrite the row: the whole decrypted entity goes through
    // encryptC139 and is saved in a single upsert.
    if (!cipher.isEncrypted(stored.cookie) || !cipher.isEncrypted(stored.authorization)) {
        raw.upsert(SecureAccountDaos.encryptC139(cipher, decrypted))
    }
    // The decrypted entity is returned whether or not the row was written.
    return decrypted
}
