/*
 * Passes an account through SecureAccountDaos.encryptLanzou, then upserts the result through the
 * DAO.
 */
package com.ixsanex.app.data.db

import com.ixsanex.app.data.AccountCipher

private suspend fun upsertEncrypted(
  dao: LanzouAccountDao,
  cipher: AccountCipher,
  account: LanzouAccountEntity,
) {
  dao.upsert(SecureAccountDaos.encryptLanzou(cipher, account))
}
