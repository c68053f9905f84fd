/*
 * Encrypts an account with the given cipher, then upserts the encrypted result through the DAO.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

internal suspend fun c139UpsertEncrypted(raw: C139AccountDao, cipher: AccountCipher, account: C139AccountEntity) {
    raw.upsert(SecureAccountDaos.encryptC139(cipher, account))
}
