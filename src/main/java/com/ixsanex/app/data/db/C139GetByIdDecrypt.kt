/*
 * Looks up one account row by id and returns it decrypted, or null when no row matches.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

internal suspend fun c139GetByIdDecrypt(
    raw: C139AccountDao,
    id: String,
    cipher: AccountCipher,
): C139AccountEntity? {
    val row = raw.getById(id) ?: return null
    return SecureAccountDaos.decryptC139(raw, cipher, row)
}
