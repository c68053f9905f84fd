/*
 * Encrypts an account with the given cipher and then writes the encrypted copy through the DAO's
 * upsert.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

suspend fun upsertPan123(
    dao: Pan123AccountDao,
    cipher: AccountCipher,
    account: Pan123AccountEntity
) {
    dao.upsert(SecureAccountDaos.encryptPan123(cipher, account))
}
