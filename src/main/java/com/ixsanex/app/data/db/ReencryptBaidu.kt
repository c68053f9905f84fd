/*
 * Turns a stored Baidu account into a decrypted copy and moves a plaintext cookie into encrypted
 * storage.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

// 解密 cookie；若存储值尚未加密，则加密后写回
internal suspend fun reencryptBaidu(
    stored: BaiduAccountEntity,
    cipher: AccountCipher,
    raw: BaiduAccountDao,
): BaiduAccountEntity {
    val decrypted =
        stored.copy(cookie = cipher.decrypt(stored.cookie, "baidu.cookie"))
    // The test reads the stored value, not the decrypted copy, so a row that is already encrypted
    // is not written again.
    if (!cipher.isEncrypted(stored.cookie)) {
        raw.upsert(SecureAccountDaos.encryptBaidu(cipher, decrypted))
    }
    return decrypted
}
