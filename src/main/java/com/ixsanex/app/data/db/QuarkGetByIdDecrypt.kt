/*
 * Reads a Quark account row by id and decrypts it, returning null when no such row exists.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

internal suspend fun quarkGetByIdDecrypt(
    raw: QuarkAccountDao,
    id: String,
    cipher: AccountCipher,
): QuarkAccountEntity? {
    val row = raw.getById(id) ?: return null
    return SecureAccountDaos.decryptQuark(raw, cipher, row)
}
